/*
 * Keeps modules keyed by id in registration order. enableAll() walks them once, checks each
 * module's config flag, calls onEnable, and records only the modules that succeed in the enabled
 * list. disableAll() walks that list backwards, so modules stop in the reverse of their start
 * order. isEnabled and getModule read the same list, so a module whose onEnable threw counts as
 * not enabled.
 */
package jp.torvedex.common.lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jp.torvedex.TorveDex;

import org.bukkit.configuration.ConfigurationSection;

/**
 * 登録済みモジュールを config.yml に従って enable／disable する単純なレジストリ。
 * プラグイン側は 1 つのインスタンスを作り、{@link #register(GameModule)} で追加して
 * {@link #enableAll()} / {@link #disableAll()} を呼ぶ。
 */
public final class ModuleRegistry {

    private final TorveDex plugin;
    private final Map<String, GameModule> modules = new LinkedHashMap<>();
    private final List<GameModule> enabled = new ArrayList<>();

    public ModuleRegistry(TorveDex plugin) {
        this.plugin = plugin;
    }

    public ModuleRegistry register(GameModule module) {
        // A second module with the same id replaces the first but keeps the first one's place in
        // iteration order, because re-putting a key into a LinkedHashMap does not move it.
        modules.put(module.id(), module);
        return this;
    }

    /** config.yml の {@code modules.<id>.enabled} を確認して有効なものだけ onEnable する。
     *  未指定は <b>enabled=true</b>。 */
    public void enableAll() {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("modules");
        for (GameModule module : modules.values()) {
            // With no modules section at all, every module is enabled; otherwise a missing key
            // also defaults to true, so only an explicit false skips a module.
            boolean enabledFlag = root == null || root.getBoolean(module.id() + ".enabled", true);
            if (!enabledFlag) {
                plugin.getLogger().info("module [" + module.id() + "] は config で無効化されています");
                continue;
            }
            // A failure is logged and the loop continues, so one broken module does not block
            // later ones; it is never added to enabled, so disableAll will not call its onDisable.
            try {
                module.onEnable(plugin);
                enabled.add(module);
                plugin.getLogger().info("module [" + module.id() + "] を有効化しました");
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "module [" + module.id() + "] の有効化に失敗しました", ex);
            }
        }
    }

    public void disableAll() {
        // Reversing in place is harmless because the list is cleared at the end of this method.
        Collections.reverse(enabled);
        for (GameModule module : enabled) {
            try {
                module.onDisable(plugin);
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "module [" + module.id() + "] の停止中にエラー", ex);
            }
        }
        enabled.clear();
    }

    public boolean isEnabled(String id) {
        return enabled.stream().anyMatch(m -> m.id().equals(id));
    }

    /** 有効化されたモジュールを指定クラスとして取得する。
     *  未登録・未有効化・型不一致のモジュールは null を返す。 */
    @SuppressWarnings("unchecked")
    public <T extends GameModule> T getModule(String id, Class<T> type) {
        GameModule module = modules.get(id);
        if (module == null) return null;
        if (!enabled.contains(module)) return null;
        if (!type.isInstance(module)) return null;
        return (T) module;
    }
}
