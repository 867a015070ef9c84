/*
 * Looks up a registered business system by code. For systems with encrypt type "1", it
 * AES-decrypts incoming data or encrypts outgoing data with the system's secret, as Base64 text.
 * Other systems pass data through unchanged, and an unknown code becomes a parameter-error
 * MsgException.
 */
package kd.imc.rim.common.message;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 接入的业务系统：开放接口数据按业务系统的加密方式（encrypt_type 1 为 AES，密钥 secret）加解密
 */
public class BusinessSystemService {

    private BusinessSystemService() {
    }

    /**
     * 按编码取业务系统（rim_business_system），不存在时拒绝请求
     */
    public static DynamicObject getBusinessSystemByCode(String code) {
        DynamicObject system = BusinessDataServiceHelper.loadSingle("rim_business_system", "number,name,encrypt_type,secret",
                new QFilter("number", "=", code).toArray());
        if (system == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("业务系统[%s]未注册",
                    "BusinessSystemService_0", "imc-rim-common"), code));
        }
        return system;
    }

    /**
     * @param mode 1 解密请求数据，0 加密返回数据
     */
    public static String getDecryptData(DynamicObject businessSystem, int mode, String data) throws GeneralSecurityException {
        // Data comes back unchanged for a null system, any encrypt type other than "1", or empty
        // data, so callers need not branch.
        if (businessSystem == null || !"1".equals(businessSystem.getString("encrypt_type")) || StringUtils.isEmpty(data)) {
            return data;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the secret's UTF-8 bytes, so for AES it must be 16, 24 or 32 bytes long; any
        // other length makes init throw.
        SecretKeySpec key = new SecretKeySpec(businessSystem.getString("secret").getBytes(StandardCharsets.UTF_8), "AES");
        // Only mode 1 decrypts, and any other value, not just 0, encrypts.
        if (mode == 1) {
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Input is Base64-decoded before decryption, and the plain bytes are read back as
            // UTF-8.
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        }
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
