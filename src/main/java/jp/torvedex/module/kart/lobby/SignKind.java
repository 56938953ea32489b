/*
 * Kinds of lobby sign, each with the id used in the config and a display label.
 */
package jp.torvedex.module.kart.lobby;

/**
 * ロビー関連の看板タイプ
 */
public enum SignKind {
    JOIN("join", "参加"),
    LEAVE("leave", "退出"),
    GARAGE("garage", "ガレージ"),
    SHOP("shop", "ショップ");

    private final String id;
    private final String label;

    SignKind(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Matching ignores case; null or an unknown id gives null, which loadSigns turns into JOIN.
     */
    public static SignKind fromId(String id) {
        if (id == null) return null;
        for (SignKind k : SignKind.values()) {
            if (k.id.equalsIgnoreCase(id)) return k;
        }
        return null;
    }
}
