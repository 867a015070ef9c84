/*
 * One item of an invoice's verifyResult, holding config, configType, msg and name with no logic.
 * VerifyService's message builders read only msg.
 */
package kd.imc.rim.common.invoice.verify.dto;

/**
 * 发票合规校验的一项结果（发票报文 verifyResult 中的一项）：config 0 不通过、1 提示；configType 校验项，如 check_status
 */
public class VerifyResultDto {

    private String config;
    private String configType;
    private String msg;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
