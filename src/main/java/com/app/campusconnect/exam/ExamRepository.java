/*
 * Reads exam content and the signed-in user's progress from the database, and writes progress
 * through an RPC and a delete. Each request sends the API key and a bearer header built from the
 * access token read at that moment. getSubjectContent turns its arguments into "eq." equality
 * filters and records the department, semester and exam type in loadedExam. resetProgress reuses
 * that record, so a reset should follow a content load for the same exam. getDistinctSubjects is
 * derived from the content query, and writes report only success or failure through a Boolean
 * consumer.
 */
package com.app.campusconnect.exam;

import android.app.Application;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.exam.model.ExamContent;
import com.app.campusconnect.utils.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Exam content and the signed-in user's progress, over the exam_content and exam_progress tables
 * and the upsert_exam_progress RPC. A null subject means every subject of the exam.
 */
public class ExamRepository {

    public interface SubjectCallback {
        void onSuccess(List<String> subjects);
        void onError(String message);
    }

    public interface ContentCallback {
        void onSuccess(List<ExamContent> contentList);
        void onError(String message);
    }

    /**
     * Progress rows come back as raw key-value maps, with no model class.
     */
    public interface ProgressCallback {
        void onSuccess(List<Map<String, Object>> progressList);
        void onError(String message);
    }

    private final SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
    private final TokenManager tokenManager;
    private final String apiKey;
    /** The department, semester and exam type of the content loaded last: a reset stays within them. */
    private Map<String, String> loadedExam = new HashMap<>();

    public ExamRepository(Application application) {
        tokenManager = new TokenManager(application);
        apiKey = application.getString(R.string.supabase_api_key);
    }

    public String getCurrentUserId() {
        return tokenManager.getUserId();
    }

    /**
     * The token is read on each call, so a token stored after this repository was built is still
     * used.
     */
    private String auth() {
        return "Bearer " + tokenManager.getAccessToken();
    }

    /** The exam's subjects in content order. */
    public void getDistinctSubjects(String department, int semester, String examType, SubjectCallback cb) {
        // Uses the full content query with no subject filter, which also overwrites loadedExam
        // with this exam.
        getSubjectContent(department, semester, examType, null, new ContentCallback() {
            @Override
            public void onSuccess(List<ExamContent> contentList) {
                // A LinkedHashSet drops repeats but keeps first-seen order, which is display_order
                // ascending; content subjects [Math, Physics, Math] give [Math, Physics].
                LinkedHashSet<String> subjects = new LinkedHashSet<>();
                for (ExamContent c : contentList) subjects.add(c.subject);
                cb.onSuccess(new ArrayList<>(subjects));
            }

            @Override
            public void onError(String message) {
                cb.onError(message);
            }
        });
    }

    public void getSubjectContent(String department, int semester, String examType, String subject, ContentCallback cb) {
        Map<String, String> filters = new HashMap<>();
        // Exam tables keep the lowercase department code, as MainActivity's exam_config query does.
        filters.put("department", "eq." + department.toLowerCase());
        // The department is lowercased before querying, so a caller may pass "CSE" or "cse" and
        // get the same rows.
        filters.put("semester", "eq." + semester);
        filters.put("exam_type", "eq." + examType);
        // The copy is taken before is_active and subject are added, so loadedExam holds only
        // department, semester and exam type.
        loadedExam = new HashMap<>(filters);
        filters.put("is_active", "eq.true");
        if (subject != null) filters.put("subject", "eq." + subject);
        api.getExamContent(apiKey, auth(), filters, "display_order.asc", "*").enqueue(new Callback<List<ExamContent>>() {
            @Override
            public void onResponse(Call<List<ExamContent>> call, Response<List<ExamContent>> response) {
                // A non-2xx response or an empty body becomes an error carrying the status code;
                // for example, a 401 yields "Failed to load exam content (401)".
                if (response.isSuccessful() && response.body() != null) cb.onSuccess(response.body());
                else cb.onError("Failed to load exam content (" + response.code() + ")");
            }

            @Override
            public void onFailure(Call<List<ExamContent>> call, Throwable t) {
                cb.onError(t.getMessage());
            }
        });
    }

    /**
     * Progress is filtered only by user and, when given, subject; it is not limited to one
     * department, semester or exam type.
     */
    public void getUserProgress(String userId, String subject, ProgressCallback cb) {
        Map<String, String> filters = new HashMap<>();
        filters.put("user_id", "eq." + userId);
        if (subject != null) filters.put("subject", "eq." + subject);
        api.getExamProgress(apiKey, auth(), filters, "*").enqueue(new Callback<List<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                if (response.isSuccessful() && response.body() != null) cb.onSuccess(response.body());
                else cb.onError("Failed to load progress (" + response.code() + ")");
            }

            @Override
            public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                cb.onError(t.getMessage());
            }
        });
    }

    /** action is "view", "answer" or "submit"; answer is an option index, a text or null. */
    public void updateProgressRpc(String contentId, String action, Object answer, int timeSpent, Consumer<Boolean> cb) {
        // The p_ keys are the RPC's parameter names; a HashMap accepts the null answer that a
        // plain view sends.
        Map<String, Object> body = new HashMap<>();
        body.put("p_user_id", getCurrentUserId());
        body.put("p_content_id", contentId);
        body.put("p_action", action);
        body.put("p_answer", answer);
        body.put("p_time_spent", timeSpent);
        api.upsertExamProgress(apiKey, auth(), body).enqueue(result(cb));
    }

    public void resetProgress(String userId, String subject, Consumer<Boolean> cb) {
        // Starts from loadedExam, so the delete is confined to the exam loaded last; before any
        // content load, that map is empty and only user and subject filter the delete.
        Map<String, String> filters = new HashMap<>(loadedExam);
        filters.put("user_id", "eq." + userId);
        filters.put("subject", "eq." + subject);
        api.deleteExamProgress(apiKey, auth(), filters).enqueue(result(cb));
    }

    /** Reports whether a write succeeded. */
    private Callback<ResponseBody> result(Consumer<Boolean> cb) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                cb.accept(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                cb.accept(false);
            }
        };
    }
}
