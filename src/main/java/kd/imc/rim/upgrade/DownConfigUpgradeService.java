/*
 * After an upgrade step's SQL runs, sets the default download frequency on every t_rim_down_init
 * row whose fdown_frequency is null or empty, stamping fmodifydate. The returned log carries the
 * updated row count and the elapsed milliseconds.
 */
package kd.imc.rim.upgrade;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 发票下载配置升级：下载初始化配置（rim_down_init）缺少下载频率的，补上新建配置的默认频率
 */
public class DownConfigUpgradeService implements IUpgradeService {

    /** 默认频率：每月5号、10号、15号、20号、26号各申请下载一次（同 DownInitBillPlugin 新建时的默认值） */
    private static final String DEFAULT_FREQUENCY = "5;10;15;20;26";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        long startTime = System.currentTimeMillis();
        // Rows that already have a frequency are left as they are, so running the upgrade again
        // updates zero rows.
        String sql = "update t_rim_down_init set fdown_frequency = ?, fmodifydate = ? where fdown_frequency is null or fdown_frequency = ''";
        int count = DB.update(DBRoute.of("taxc"), sql, new Object[]{DEFAULT_FREQUENCY, new Date()});
        long endTime = System.currentTimeMillis();
        result.setLog("end upgrade down config " + count + " " + (endTime - startTime));
        return result;
    }
}
