// Stand-in for the Kingdee Cosmic platform: a column of a list.
package kd.bos.list;

public interface IListColumn {
}
