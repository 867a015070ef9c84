/*
 * Keeps a default text, resource ID and project name fixed at construction and resolves them
 * through ResManager.loadKDString on each loadKDString call, without caching the result.
 */
package kd.imc.rim.file.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：中文、资源编号、资源所在项目
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
