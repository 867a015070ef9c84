/*
 * Maps airline seat class codes to localized names for display.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 航空运输电子客票行程单的字段转换
 */
public class AirConvertService {

    private AirConvertService() {
    }

    /**
     * 舱位等级代码的名称：F 头等舱、C 公务舱、Y 经济舱，其余原样
     */
    public static String convertSeatName(String seatGrade) {
        // Null and empty codes come back as they are.
        if (StringUtils.isEmpty(seatGrade)) {
            return seatGrade;
        }
        // The code is trimmed and upper-cased before matching, so " y " gives economy class.
        // Unmatched codes come back unchanged, including their spaces and case.
        switch (seatGrade.trim().toUpperCase()) {
            case "F":
                return ResManager.loadKDString("头等舱", "AirConvertService_0", "imc-rim-common");
            case "C":
                return ResManager.loadKDString("公务舱", "AirConvertService_1", "imc-rim-common");
            case "Y":
                return ResManager.loadKDString("经济舱", "AirConvertService_2", "imc-rim-common");
            default:
                return seatGrade;
        }
    }
}
