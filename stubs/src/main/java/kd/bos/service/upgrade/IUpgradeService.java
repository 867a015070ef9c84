// Stand-in for the Kingdee Cosmic platform: an upgrade step the platform runs after an update's SQL
// scripts (version, iteration, database key, script name).
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
