package jp.torvedex.module.quiz.model;

import java.util.List;
import java.util.Locale;

/**
 * One four-choice question from questions.yml. Choices 0 to 3 are shown as A to D.
 */
public class Question {

    private final String id;
    private final String text;
    private final List<String> choices;
    private final int correct;  // 正解の選択肢 (0-3)
    private final Difficulty difficulty;
    private final String category;

    public Question(String id, String text, List<String> choices, int correct, Difficulty difficulty, String category) {
        this.id = id;
        this.text = text;
        this.choices = List.copyOf(choices);
        this.correct = correct;
        this.difficulty = difficulty;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<String> getChoices() {
        return choices;
    }

    public int getCorrect() {
        return correct;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public String getCategory() {
        return category;
    }

    /**
     * 正解の選択肢の文字列を返す
     */
    public String getCorrectChoiceText() {
        return choices.get(correct);
    }

    public enum Difficulty {
        EASY("簡単"),
        MEDIUM("普通"),
        HARD("難しい");

        private final String name;

        Difficulty(String name) {
            this.name = name;
        }

        /**
         * 表示名 (GUIの「難易度: 」の後に表示)
         */
        public String getName() {
            return name;
        }

        /**
         * Case-insensitive, so "easy" from questions.yml gives EASY. An unknown value throws
         * IllegalArgumentException, and QuestionManager then skips that question.
         */
        public static Difficulty fromString(String value) {
            return valueOf(value.toUpperCase(Locale.ROOT));
        }
    }
}
