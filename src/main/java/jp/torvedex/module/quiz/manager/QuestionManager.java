/*
 * Loads four-choice questions from questions.yml into an ID map and into lists per difficulty,
 * then serves random picks by difficulty. loadQuestions must run before getRandomQuestion can
 * return anything. getDifficultyForFloor picks which difficulty list to draw from for a tower
 * floor.
 */
package jp.torvedex.module.quiz.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import jp.torvedex.module.quiz.QuizModule;
import jp.torvedex.module.quiz.model.Question;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class QuestionManager {

    private final QuizModule plugin;
    private final Map<String, Question> questions;
    /**
     * Holds a list for every Difficulty constant from construction onward, so lookups with a valid
     * constant never return null.
     */
    private final Map<Question.Difficulty, List<Question>> questionsByDifficulty;
    private final Random random;

    public QuestionManager(QuizModule plugin) {
        this.plugin = plugin;
        this.questions = new HashMap<>();
        this.questionsByDifficulty = new EnumMap<>(Question.Difficulty.class);
        this.random = new Random();

        // 難易度別リストを初期化
        for (Question.Difficulty diff : Question.Difficulty.values()) {
            questionsByDifficulty.put(diff, new ArrayList<>());
        }
    }

    /**
     * Returns false and keeps the previously loaded questions when the file or its questions
     * section is missing. Otherwise it replaces everything and returns true only if at least one
     * question loaded.
     */
    public boolean loadQuestions() {
        File questionsFile = new File(plugin.getDataFolder(), "questions.yml");
        if (!questionsFile.exists()) {
            plugin.getLogger().severe("questions.yml not found!");
            return false;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(questionsFile);
        ConfigurationSection questionsSection = config.getConfigurationSection("questions");

        if (questionsSection == null) {
            plugin.getLogger().severe("No 'questions' section found in questions.yml!");
            return false;
        }

        questions.clear();
        for (Question.Difficulty diff : Question.Difficulty.values()) {
            questionsByDifficulty.get(diff).clear();
        }

        int loadedCount = 0;
        for (String questionId : questionsSection.getKeys(false)) {
            ConfigurationSection qSection = questionsSection.getConfigurationSection(questionId);
            if (qSection == null) continue;

            try {
                String text = qSection.getString("text");
                List<String> choices = qSection.getStringList("choices");
                // A missing correct key reads as 0, so the entry passes validation and points at
                // the first choice.
                int correct = qSection.getInt("correct");
                String difficultyStr = qSection.getString("difficulty", "easy");
                String category = qSection.getString("category", "general");

                // バリデーション
                if (text == null || choices.size() != 4 || correct < 0 || correct > 3) {
                    plugin.getLogger().warning("Invalid question format: " + questionId);
                    continue;
                }

                Question.Difficulty difficulty = Question.Difficulty.fromString(difficultyStr);
                Question question = new Question(questionId, text, choices, correct, difficulty, category);

                questions.put(questionId, question);
                questionsByDifficulty.get(difficulty).add(question);
                loadedCount++;

            } catch (Exception e) {
                plugin.getLogger().warning("Error loading question " + questionId + ": " + e.getMessage());
            }
        }

        plugin.getLogger().info("Loaded " + loadedCount + " questions.");
        return loadedCount > 0;
    }

    /**
     * Suppose there are three EASY questions and all of them are in excludeIds. The filter leaves
     * nothing, so one of the three is picked anyway and repeats are possible. Null comes back only
     * when the difficulty has no questions at all.
     */
    public Question getRandomQuestion(Question.Difficulty difficulty, List<String> excludeIds) {
        List<Question> available = questionsByDifficulty.get(difficulty).stream()
                .filter(q -> !excludeIds.contains(q.getId()))
                .collect(Collectors.toList());

        if (available.isEmpty()) {
            // 除外リストを無視して再試行
            available = new ArrayList<>(questionsByDifficulty.get(difficulty));
        }

        if (available.isEmpty()) {
            return null;
        }

        return available.get(random.nextInt(available.size()));
    }

    /**
     * Floors up to 30, including zero or negative ones, give EASY. Floors 31 to 60 are an even
     * coin flip between EASY and MEDIUM, 61 to 90 between MEDIUM and HARD, and above 90 give HARD.
     * For example, floor 45 yields EASY about half the time, and repeated calls for the same floor
     * can differ.
     */
    public Question.Difficulty getDifficultyForFloor(int floor) {
        if (floor <= 30) {
            return Question.Difficulty.EASY;
        } else if (floor <= 60) {
            // EASY:MEDIUM = 1:1
            return random.nextBoolean() ? Question.Difficulty.EASY : Question.Difficulty.MEDIUM;
        } else if (floor <= 90) {
            // MEDIUM:HARD = 1:1
            return random.nextBoolean() ? Question.Difficulty.MEDIUM : Question.Difficulty.HARD;
        } else {
            // 難しめのみ
            return Question.Difficulty.HARD;
        }
    }

    public Question getQuestionById(String id) {
        return questions.get(id);
    }

    public Collection<Question> getAllQuestions() {
        // A live view that is emptied and refilled by the next loadQuestions call that finds a
        // questions section.
        return questions.values();
    }

    public int getTotalQuestions() {
        return questions.size();
    }

    public int getQuestionCountByDifficulty(Question.Difficulty difficulty) {
        return questionsByDifficulty.get(difficulty).size();
    }
}
