/*
 * A Citizens trait that makes an NPC an entry point to the quiz. Right-clicking the NPC that
 * carries it opens the daily quiz GUI or the tower GUI, or prints a chat menu, depending on the
 * persisted quizType. Each new instance gets the module from QuizModule.getInstance() and starts
 * as DAILY. Citizens restores the saved type, and setQuizType changes it.
 */
package jp.torvedex.module.quiz.npc;

import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.quiz.gui.DailyQuizGUI;
import jp.torvedex.module.quiz.gui.TowerQuizGUI;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.persistence.Persist;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitName;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;

/**
 * The annotation name matches the one passed to super, and it is the name under which Citizens
 * identifies this trait.
 */
@TraitName("quiznpc")
public class QuizNPCTrait extends Trait {

    /**
     * Taken from QuizModule.getInstance() when the trait is constructed and passed to each GUI it
     * opens.
     */
    private final QuizModule plugin;
    // Citizens saves and loads the type with the NPC.
    @Persist
    private QuizType quizType;

    /**
     * Selects what a click does. Display names are not read anywhere within this class.
     */
    public enum QuizType {
        DAILY("デイリークイズ"),
        TOWER("クイズタワー"),
        MENU("メニュー");

        private final String displayName;

        QuizType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public QuizNPCTrait() {
        super("quiznpc");
        this.plugin = QuizModule.getInstance();
        // Applies only until Citizens loads a saved value into the persisted field.
        this.quizType = QuizType.DAILY; // デフォルト
    }

    @EventHandler
    public void onNPCClick(NPCRightClickEvent event) {
        // The handler receives right-clicks on every NPC, so this reference comparison limits it
        // to the NPC carrying this trait.
        if (event.getNPC() != this.getNPC()) return;

        Player player = event.getClicker();

        switch (quizType) {
            case DAILY:
                openDailyQuiz(player);
                break;
            case TOWER:
                openTowerQuiz(player);
                break;
            case MENU:
                openMenu(player);
                break;
        }
    }

    private void openDailyQuiz(Player player) {
        new DailyQuizGUI(plugin, player).open();
    }

    private void openTowerQuiz(Player player) {
        new TowerQuizGUI(plugin, player).open();
    }

    /**
     * Opens no GUI; it only lists the quiz commands in chat.
     */
    private void openMenu(Player player) {
        player.sendMessage(Component.text("=== クイズメニュー ===", NamedTextColor.GOLD));
        player.sendMessage(Component.text("/qd - デイリークイズ", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/qt - クイズタワー", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/quiz ranking - ランキング", NamedTextColor.YELLOW));
    }

    public void setQuizType(QuizType quizType) {
        this.quizType = quizType;
    }

    public QuizType getQuizType() {
        return quizType;
    }
}
