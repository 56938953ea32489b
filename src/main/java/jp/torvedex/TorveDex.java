/*
 * Serves as the plugin's entry point and wires its modules to the server lifecycle. onLoad
 * publishes the static instance. onEnable then writes the default config, gives EmeraldAPI its
 * owner, and registers the bank and casino game modules in one ModuleRegistry before enabling them
 * all. onDisable reverses this by disabling the registry, dropping it and clearing the instance,
 * so getInstance and getModuleRegistry return null outside the enabled window.
 */
package jp.torvedex;

import jp.torvedex.api.EmeraldAPI;
import jp.torvedex.bank.BankModule;
import jp.torvedex.common.lifecycle.ModuleRegistry;
import jp.torvedex.module.blackjack.BlackJackModule;
import jp.torvedex.module.horse.HorseModule;
import jp.torvedex.module.kart.KartModule;
import jp.torvedex.module.lottery.LotteryModule;
import jp.torvedex.module.poker.PokerModule;
import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.slot.SlotModule;
import jp.torvedex.module.tintiro.TintiroModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Casino プラグインのメインクラス。
 *
 * 各機能（BANK / カジノ等）は {@link ModuleRegistry} 経由で
 * ライフサイクル管理される。
 */
public final class TorveDex extends JavaPlugin {

    /**
     * Holds the static instance from onLoad until the last step of onDisable, so callers before
     * load or after disable get null.
     */
    private static TorveDex instance;
    private ModuleRegistry moduleRegistry;

    public static TorveDex getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {
        // Assigned in onLoad rather than onEnable, so getInstance already works while onEnable and
        // module enabling run.
        instance = this;
    }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so later getConfig reads see
        // defaults, such as AccountRepository reading server-account-uuid.
        saveDefaultConfig();

        // EmeraldAPI の owner をセット (backend は後で bind される)
        EmeraldAPI.init(this);

        // 各モジュール登録・有効化
        moduleRegistry = new ModuleRegistry(this);
        // BankModule は他モジュールより先に登録する。
        moduleRegistry.register(new BankModule());
        moduleRegistry.register(new KartModule());
        moduleRegistry.register(new SlotModule());
        moduleRegistry.register(new LotteryModule());
        moduleRegistry.register(new TintiroModule());
        moduleRegistry.register(new BlackJackModule());
        moduleRegistry.register(new PokerModule());
        moduleRegistry.register(new HorseModule());
        moduleRegistry.register(new QuizModule());
        // Called only after every module is registered, so enabling sees the complete set.
        moduleRegistry.enableAll();

        getServer().getConsoleSender().sendMessage(
            Component.text("[TorveDex] ", NamedTextColor.GOLD)
                .append(Component.text(
                    "v" + getPluginMeta().getVersion() + " を有効化しました。",
                    NamedTextColor.GREEN
                ))
        );
    }

    @Override
    public void onDisable() {
        // Null when onEnable never reached the registry's creation, for example if it threw
        // earlier, so there is nothing to disable.
        if (moduleRegistry != null) {
            moduleRegistry.disableAll();
            moduleRegistry = null;
        }

        getServer().getConsoleSender().sendMessage(
            Component.text("[TorveDex] ", NamedTextColor.GOLD)
                .append(Component.text("を無効化しました。", NamedTextColor.YELLOW))
        );

        // Cleared last so that modules being disabled above can still reach the plugin through
        // getInstance.
        instance = null;
    }

    /** モジュールレジストリを返す */
    public ModuleRegistry getModuleRegistry() {
        return moduleRegistry;
    }
}
