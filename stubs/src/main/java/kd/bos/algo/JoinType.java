// Stand-in for the Kingdee Cosmic platform: how two data sets join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT
}
