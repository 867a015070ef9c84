// Stand-in for the Kingdee Cosmic platform: named metadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
