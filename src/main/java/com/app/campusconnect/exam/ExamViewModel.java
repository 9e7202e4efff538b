/*
 * Loads a subject's exam content from ExamRepository, merges the user's progress rows into each
 * item, groups the items by unit and then by topic, and publishes the result through LiveData
 * along with loading state, errors and two percentages. loadSubjectContent has to run first,
 * because it sets currentSubject and fullContentList, and fetchProgressAndMerge, updateProgressRpc
 * and resetProgress all reuse them. progressMap is shared by merging, percentage calculation and
 * optimistic updates, and each successful progress fetch rebuilds it. Loads start with setValue,
 * which LiveData allows only on the main thread, while repository callbacks use postValue.
 */
package com.app.campusconnect.exam;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.app.campusconnect.exam.model.ExamContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ExamViewModel extends AndroidViewModel {
    private static final String TAG = "ExamViewModel";
    private final ExamRepository repository;
    private final MutableLiveData<List<String>> subjects = new MutableLiveData<>();
    
    // Unit -> Topic -> List structure
    private final MutableLiveData<Map<String, Map<String, List<ExamContent>>>> groupedContent = new MutableLiveData<>();
    
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<Integer> progressPercentage = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> masteryPercentage = new MutableLiveData<>(0);

    /**
     * Replaced as a whole on each accepted content load; mergeAndStructure and updateProgressRpc
     * then change its items in place, so every list built from it holds these same objects.
     */
    private List<ExamContent> fullContentList = new ArrayList<>();
    /**
     * Maps a content id to its raw progress row; optimistic rows created in updateProgressRpc live
     * here until the next successful fetch replaces the map's contents.
     */
    private final Map<String, Map<String, Object>> progressMap = new HashMap<>();
    /**
     * The subject of the latest loadSubjectContent call, used to drop late answers and as the
     * subject for refetches and resets.
     */
    private String currentSubject;

    public ExamViewModel(Application application) {
        super(application);
        repository = new ExamRepository(application);
    }

    public LiveData<List<String>> getSubjects() { return subjects; }
    public LiveData<Map<String, Map<String, List<ExamContent>>>> getGroupedContent() { return groupedContent; }
    public LiveData<Boolean> getIsLoading() { return isLoading; }
    public LiveData<String> getErrorMessage() { return errorMessage; }
    public LiveData<Integer> getProgressPercentage() { return progressPercentage; }
    public LiveData<Integer> getMasteryPercentage() { return masteryPercentage; }

    /**
     * Both callback paths clear isLoading; the error is cleared first so a previous message is not
     * shown again with the new request.
     */
    public void loadSubjects(String department, int semester, String examType) {
        isLoading.setValue(true);
        errorMessage.setValue(null);
        
        repository.getDistinctSubjects(department, semester, examType, new ExamRepository.SubjectCallback() {
            @Override
            public void onSuccess(List<String> subjectList) {
                subjects.postValue(subjectList);
                isLoading.postValue(false);
            }

            @Override
            public void onError(String message) {
                errorMessage.postValue(message);
                isLoading.postValue(false);
            }
        });
    }

    public void loadSubjectContent(String department, int semester, String examType, String subject) {
        // Set before the request so that the check in onSuccess compares against the newest
        // requested subject.
        this.currentSubject = subject;
        isLoading.setValue(true);
        errorMessage.setValue(null);

        repository.getSubjectContent(department, semester, examType, subject, new ExamRepository.ContentCallback() {
            @Override
            public void onSuccess(List<ExamContent> contentList) {
                // An answer for a subject loaded before the current one is dropped.
                if (!Objects.equals(subject, currentSubject)) return;
                fullContentList = contentList;
                // isLoading stays true here and is cleared only when the progress fetch ends.
                fetchProgressAndMerge(subject);
            }

            @Override
            public void onError(String message) {
                errorMessage.postValue(message);
                isLoading.postValue(false);
            }
        });
    }

    /**
     * Runs after a content load, after a successful progress update and after a reset. On error
     * progressMap keeps its earlier rows, and the items are still regrouped and the percentages
     * recomputed from them.
     */
    public void fetchProgressAndMerge(String subject) {
        repository.getUserProgress(repository.getCurrentUserId(), subject, new ExamRepository.ProgressCallback() {
            @Override
            public void onSuccess(List<Map<String, Object>> progressList) {
                progressMap.clear();
                for (Map<String, Object> p : progressList) {
                    // Rows without a content_id are skipped; if two rows share an id, the later
                    // one wins.
                    if (p.get("content_id") != null) {
                        progressMap.put(p.get("content_id").toString(), p);
                    }
                }
                
                mergeAndStructure();
                calculatePercentages();
                isLoading.postValue(false);
            }

            @Override
            public void onError(String message) {
                // On progress error, just show what we have
                mergeAndStructure();
                calculatePercentages();
                isLoading.postValue(false);
            }
        });
    }

    /**
     * Items with a row copy its flags, while items without one have all four fields cleared, so a
     * reset also clears state left on the item objects. isCorrect keeps its earlier value when the
     * row's value is null.
     */
    private void mergeAndStructure() {
        for (ExamContent item : fullContentList) {
            Map<String, Object> progress = progressMap.get(item.id);
            if (progress != null) {
                item.isAttempted = Boolean.TRUE.equals(progress.get("is_completed"));
                item.isViewed = Boolean.TRUE.equals(progress.get("is_viewed"));
                if (progress.get("is_correct") != null) {
                    item.isCorrect = (Boolean) progress.get("is_correct");
                }
                if (progress.get("last_answer") != null) {
                    try {
                        String lastAns = progress.get("last_answer").toString();
                        // Only mcq items take an index: "2.0" goes through Double and becomes 2,
                        // "2" is parsed directly, and a non-numeric answer throws and is ignored,
                        // which leaves the previous index.
                        if ("mcq".equals(item.type)) {
                            int index;
                            if (lastAns.contains(".")) {
                                index = (int) Double.parseDouble(lastAns);
                            } else {
                                index = Integer.parseInt(lastAns);
                            }
                            item.selectedOptionIndex = index;
                        }
                    } catch (Exception ignored) {}
                }
            } else {
                item.isAttempted = false;
                item.isViewed = false;
                item.selectedOptionIndex = null;
                item.isCorrect = null;
            }
        }

        // Structure data
        Map<String, Map<String, List<ExamContent>>> hierarchicalData = structureData(fullContentList);
        // A new map is posted on every merge, so observers are notified even when nothing changed.
        groupedContent.postValue(hierarchicalData);
    }

    /**
     * LinkedHashMap keeps units and topics in the order they first appear in the list, and a null
     * unit or topic goes under "General". Example: items (U1,T1), (U2,null), (U1,T2) give
     * {U1:{T1:[a], T2:[c]}, U2:{General:[b]}}.
     */
    private Map<String, Map<String, List<ExamContent>>> structureData(List<ExamContent> flatList) {
        Map<String, Map<String, List<ExamContent>>> unitMap = new LinkedHashMap<>();
        
        for (ExamContent item : flatList) {
            String unitName = item.unit != null ? item.unit : "General";
            String topicName = item.topic != null ? item.topic : "General";
            
            if (!unitMap.containsKey(unitName)) {
                unitMap.put(unitName, new LinkedHashMap<>());
            }
            
            Map<String, List<ExamContent>> topicMap = unitMap.get(unitName);
            if (!topicMap.containsKey(topicName)) {
                topicMap.put(topicName, new ArrayList<>());
            }
            
            topicMap.get(topicName).add(item);
        }
        
        return unitMap;
    }

    /**
     * Only items in fullContentList count, so rows for other content are ignored. With 0 items
     * both values are 0, which also avoids dividing by zero.
     */
    private void calculatePercentages() {
        int totalItems = fullContentList.size();
        if (totalItems == 0) {
            progressPercentage.postValue(0);
            masteryPercentage.postValue(0);
            return;
        }

        int completedCount = 0;
        double totalScore = 0;
        double totalMaxScore = 0;

        for (ExamContent item : fullContentList) {
            Map<String, Object> p = progressMap.get(item.id);
            if (p != null) {
                if (Boolean.TRUE.equals(p.get("is_completed"))) completedCount++;
                
                Object scoreObj = p.get("score");
                Object maxScoreObj = p.get("max_score");
                // A row adds to mastery only when it has both score and max_score, and both must
                // be Numbers.
                if (scoreObj != null && maxScoreObj != null) {
                    totalScore += ((Number) scoreObj).doubleValue();
                    totalMaxScore += ((Number) maxScoreObj).doubleValue();
                }
            }
        }

        // Truncation means 100 is reached only when every item is completed. Example: 2 of 3 gives
        // 66.66, which becomes 66. Mastery with scores 3/4 and 1/2 gives 4/6, which becomes 66.
        int progPercent = (int) (completedCount * 100.0 / totalItems);
        int mastPercent = (totalMaxScore > 0) ? (int) (100.0 * totalScore / totalMaxScore) : 0;

        progressPercentage.postValue(progPercent);
        masteryPercentage.postValue(mastPercent);
    }

    /**
     * Updates the local row and the item first so the screen responds at once, then calls the
     * repository. Any action other than a repeated view marks the row completed and viewed.
     */
    public void updateProgressRpc(ExamContent content, String action, Object answer) {
        Log.d(TAG, "updateProgressRpc: contentId=" + content.id + ", action=" + action + ", answer=" + answer);
        
        // 1. Optimistic local update
        Map<String, Object> localP = progressMap.get(content.id);
        if (localP == null) {
            localP = new HashMap<>();
            localP.put("content_id", content.id);
            progressMap.put(content.id, localP);
        }

        // Check if we are re-viewing an already completed item
        if (Boolean.TRUE.equals(localP.get("is_completed")) && "view".equals(action)) {
            Log.d(TAG, "Content already completed, skipping redundant view RPC");
            return;
        }
        
        localP.put("is_completed", true);
        localP.put("is_viewed", true);
        
        if ("answer".equals(action)) {
            // The answer is stored as a string to match the last_answer parsing in
            // mergeAndStructure; only Integer answers, from option taps, also set the selected
            // index.
            localP.put("last_answer", String.valueOf(answer));
            if (answer instanceof Integer) {
                content.selectedOptionIndex = (Integer) answer;
            }
        }
        content.isAttempted = true;
        content.isViewed = true;

        // Update percentages for responsiveness
        calculatePercentages(); 

        repository.updateProgressRpc(content.id, action, answer, 0, success -> {
            Log.d(TAG, "RPC Result for " + content.id + ": success=" + success);
            if (success) {
                // On success the server's rows replace the optimistic ones; on failure the
                // optimistic row stays in progressMap.
                fetchProgressAndMerge(currentSubject);
            }
        });
    }

    public void resetProgress() {
        isLoading.setValue(true);
        // Resets progress for currentSubject, so it needs an earlier loadSubjectContent call. On
        // success it refetches, and the merge then clears item fields that no longer have a row.
        repository.resetProgress(repository.getCurrentUserId(), currentSubject, success -> {
            if (success) {
                fetchProgressAndMerge(currentSubject);
            } else {
                errorMessage.postValue("Failed to reset progress. Please try again.");
                isLoading.postValue(false);
            }
        });
    }
}
