/*
 * Wraps the event server's HTTP API for the app. The synchronous loaders fetch the whole event and
 * user state in a fixed order. Most other calls run as ApiRequestTask background jobs; their
 * results are applied on the UI thread in onPostExecute and reported through Runnable or
 * ApiResponseRunnable hooks. Raw JSON from the loaders is written to a backups folder under the
 * external files directory, moveBackupToLastGood promotes that folder to a per-token last_good
 * folder, and the recoverLastBackup methods rebuild the models from it. Update calls write into
 * the shared ConferenceInfo and UserInfo held by EventApplication, and createViewableLists
 * rebuilds the derived schedule lists under a static lock.
 */
package ru.telrenor.exhibition.event.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.BaseModel;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ChatMessage;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.JacksonNonBlockingObjectMapperFactory;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.model.ProgramInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.model.ViewableLists;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.service.ApiHttpClient.ApiResponse;
import ru.telrenor.exhibition.event.ui.login.LoginActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;

/**
 * Each instance is bound to one token. The token goes to the HTTP client for requests and is also
 * part of the last_good folder name, so saved data for different tokens lands in different
 * folders.
 */
public class ApiService {

    /**
     * Static, so every ApiService instance synchronizes on the same object. In this class only
     * createViewableLists takes it, so two rebuilds of programsCurrent, from different instances
     * or threads, cannot interleave.
     */
    static final Object mStaticLockObj = new Object();
    /**
     * Used to report exceptions through ExeptionsHandler and to build ViewableLists. File paths
     * and the shared models come from the EventApplication singleton instead.
     */
    private final Context mContext;
    private final String mToken;
    private final ApiHttpClient mApiClient;

    public ApiService(Context context, String token) {
        mContext = context;
        mToken = token;
        // The client gets the same token, and every request of this service goes through this one
        // client, whether it is made synchronously or through ApiRequestTask.
        mApiClient = new ApiHttpClient(token);
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Removes the directory's contents depth-first, because File.delete only removes empty
     * directories. It then deletes the directory itself and returns only that last result. For a
     * missing directory the loop is skipped and File.delete returns false. A leftover inner entry
     * shows up as false, because the directory is still not empty.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            // listFiles returns null when the path is not a readable directory, so for a plain
            // file only the final delete runs.
            if (null != files) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (directory.delete());
    }

    /**
     * Runs each request synchronously on the calling thread, in this order: eventinfo, options,
     * programs, contacts, polls, newsfeed, user_rating. Any exception aborts the whole load, is
     * reported to ExeptionsHandler and yields null. This includes a missing data key read with
     * getJSONObject or getJSONArray. In that case doBackup is never reached, so nothing from a
     * partial load reaches disk.
     */
    public ConferenceInfo loadConference() {
        try {
            ConferenceInfo result;
            // Maps backup file names to raw response text. It is written to disk only after every
            // section has loaded.
            HashMap<String, String> backupMe = new HashMap<String, String>();

            ApiResponse response;

            response = getResponse("eventinfo");
            // The event object is built from the text of the data object. Every later section is
            // applied to this same instance through its setters.
            result = new ConferenceInfo(response.data.getJSONObject("data").toString());
            // The raw text is put in the map before the response field is cleared, so the map
            // keeps its own reference and the backup still gets the content.
            backupMe.put("eventinfo.json", response.raw_content);
            response.raw_content = null;//to free memory

            response = getResponse("options");
            // Unlike the other sections, this one uses opt, so a missing or non-object options
            // value is skipped instead of failing the load. Its raw text is still backed up.
            Object options = response.data.opt("data");
            if (options instanceof JSONObject) {
                result.setOptions((JSONObject) options);
            }
            backupMe.put("options.json", response.raw_content);
            response.raw_content = null;//to free memory

            response = getResponse("programs");
            result.setPrograms(response.data.getJSONArray("data"));
            backupMe.put("programs.json", response.raw_content);
            response.raw_content = null;//to free memory
            // Must come after setPrograms, because the lists are built from result.programs. An
            // empty program array makes get(0) throw, and the load then returns null.
            createViewableLists(result);


            response = getResponse("contacts");
            // getJSONArray throws when data is missing or not an array, so each of the following
            // sections must be present for the load to succeed.
            result.setContacts(response.data.getJSONArray("data"));
            backupMe.put("contacts.json", response.raw_content);
            response.raw_content = null;//to free memory

            response = getResponse("polls");
            result.setPolls(response.data.getJSONArray("data"));
            backupMe.put("polls.json", response.raw_content);
            response.raw_content = null;//to free memory

            response = getResponse("newsfeed");
            result.setNews(response.data.getJSONArray("data"));
            backupMe.put("newsfeed.json", response.raw_content);
            response.raw_content = null;//to free memory

            response = getResponse("user_rating");
            // The rating must be an object under data; an array or a missing value aborts the
            // load.
            result.setRating(response.data.getJSONObject("data"));
            backupMe.put("user_rating.json", response.raw_content);
            response.raw_content = null;//to free memory

            // Runs only after all seven sections have loaded. Each file is written on its own, so
            // one failed write neither stops the others nor changes the returned event.
            doBackup(backupMe);
            return result;
        }
        catch (Exception ex) {
            Log.e("SBE/ApiService/loadConference", "Error",ex);
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
        return null;
    }

    /**
     * Builds the schedule lists from the first program's schedule and sessions only, then applies
     * flags taken from all programs, passing -1 to setFavouriteStatusAs and -2 to
     * setRegisteredStatusAs. Requires result.programs to be non-empty. It is called from
     * loadConference and after a programs refresh, possibly on different instances, which is why
     * it takes the static lock.
     */
    public void createViewableLists(ConferenceInfo result) {
        synchronized (mStaticLockObj) {
            ViewableLists lists = new ViewableLists(result.programs.get(0).schedule, result.programs.get(0).sessions, false, mContext);
            if (result.programsCurrent == null) {
                result.programsCurrent = lists;
            } else {
                // An existing programsCurrent is updated through replaceWith rather than
                // reassigned, so code that already holds this object keeps the same reference.
                result.programsCurrent.replaceWith(lists);
            }
            result.programsCurrent.setFavouriteStatusAs(result.programs, -1);
            result.programsCurrent.setRegisteredStatusAs(result.programs, -2);
        }
    }

    /**
     * Works synchronously like loadConference. It loads userinfo, then puts the chats into the new
     * UserInfo. On any exception it reports the exception, returns null and writes no backups.
     */
    public UserInfo loadUser() {
        try {
            UserInfo result;
            HashMap<String, String> backupMe = new HashMap<String, String>();
            ApiResponse response;
            response = getResponse("userinfo");
            // Built from the data object directly, unlike ConferenceInfo, which takes JSON text.
            result = new UserInfo(response.data.getJSONObject("data"));
            backupMe.put("userinfo.json", response.raw_content);
            response.raw_content = null;//to free memory


            response = getResponse("chats");
            result.setChats(response.data.getJSONArray("data"));
            backupMe.put("chats.json", response.raw_content);
            response.raw_content = null;//to free memory

            doBackup(backupMe);
            return result;
        }
        catch (Exception ex) {
            Log.e("SBE/ApiService/loadUser", "Error",ex);
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
        return null;
    }

    /**
     * Sends a single note to email/notes with an empty title. Both hooks run from onPostExecute,
     * on the UI thread. An exception while checking the result also runs failureHook. If building
     * the JSON throws, the exception is dropped and neither hook runs.
     */
    public void sendNotes(int reportId, String notes, final Runnable successHook, final Runnable failureHook) {
        try {
            JSONObject json = new JSONObject();
            json.put("report_id", reportId);
            json.put("text", notes);
            json.put("title", "");
            JSONArray array = new JSONArray();
            array.put(json);
            JSONObject params = new JSONObject();
            params.put("notes", array);
            new ApiRequestTask("POST", "email/notes") {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    try {
                        // The result is read after the superclass call, which only forwards to
                        // AsyncTask.
                        super.onPostExecute(result);
                        if (result.isSuccess) {
                            successHook.run();
                        }
                        else {
                            failureHook.run();
                        }
                    }
                    catch (Exception ex) {
                        failureHook.run();
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
        }
    }

    /**
     * Example: reportId 42 posts {"mark": value} to reports/42/vote. The hooks are handled as in
     * sendNotes, including the silent catch.
     */
    public void evaluateExpertWork(int reportId, int value, final Runnable successHook, final Runnable failureHook) {
        try {
            JSONObject params = new JSONObject();
            params.put("mark", value);
            String url = String.format("reports/%d/vote", reportId);
            new ApiRequestTask("POST", url) {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    try {
                        super.onPostExecute(result);
                        if (result.isSuccess) {
                            successHook.run();
                        }
                        else {
                            failureHook.run();
                        }
                    }
                    catch (Exception ex) {
                        failureHook.run();
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
        }
    }

    /**
     * Synchronous GET through the shared client. The loaders use it; background calls go through
     * ApiRequestTask instead.
     */
    ApiResponse getResponse(String path) throws Exception {
        return mApiClient.getRequest(path);
    }


    /**
     * An inner class, so each task uses the enclosing service's client and context. Subclasses
     * override onPostExecute to read the response. The method string only matters as GET or not
     * GET, since any other value is sent as a POST. As AsyncTask allows, a task runs once. A POST
     * task must be executed with at least one JSONObject, because doInBackground reads data[0].
     */
    class ApiRequestTask extends AsyncTask<JSONObject, Void, ApiResponse> {
        String method;
        String path;
        boolean isMultipart = false;
        /**
         * A non-null name switches the POST to the multipart overload, with the file sent as the
         * part of this name.
         */
        String multipartName = null;
        File multipartData = null;
        /**
         * When true, postRequest receives false as its last argument. The registration calls set
         * it from the guest flag.
         */
        boolean mNoToken = false;

        public ApiRequestTask(String method, String path) {
            this.path = path;
            this.method = method;
        }

        /**
         * Must be called before execute, because doInBackground reads both fields on the worker
         * thread.
         */
        void setMultipart(String name, File data) {
            multipartName = name;
            multipartData = data;
        }

        /**
         * Runs on the AsyncTask worker thread. GET never touches the data array, so GET callers
         * may pass a null array or none at all. A POST without an array element throws inside the
         * try and ends in the fallback response.
         */
        protected ApiResponse doInBackground(JSONObject... data) {
            try {
                ApiResponse result;
                if (method.equals("GET")) {
                    result = mApiClient.getRequest(path);
                } else if (multipartName != null) {
                    result = mApiClient.postRequest(path, data[0], multipartName, multipartData, !mNoToken);
                } else {
                    result = mApiClient.postRequest(path, data[0], !mNoToken);
                }
                return result;
            }
            catch (Exception ex) {
                Log.e("SBE/API", "Error",ex);
                ExeptionsHandler.getInstance().handleException(mContext, ex);
            }
            // Any failure becomes a synthetic response with status 500 and an empty JSON object as
            // body, so onPostExecute overrides get a response object to test instead of null.
            return new ApiResponse(500, "{}", true);
        }

        protected void onPostExecute(ApiResponse result) {
            super.onPostExecute(result);
        }

        public void setNoToken(boolean guest) {
            mNoToken = guest;
        }
    }

    /**
     * Posts to session with mode change, and both passwords and the user go in the body as plain
     * fields. The hooks are handled as in sendNotes.
     */
    public void postPasswordChange(String oldPassword, String newPassword, String user, final Runnable successHook, final Runnable failureHook) {
        try {
            JSONObject params = new JSONObject();
            params.put("mode", "change");
            params.put("oldpassw", oldPassword);
            params.put("newpassw", newPassword);
            params.put("user", user);
            new ApiRequestTask("POST", "session") {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    try {
                        super.onPostExecute(result);
                        if (result.isSuccess) {
                            successHook.run();
                        }
                        else {
                            failureHook.run();
                        }
                    }
                    catch (Exception ex) {
                        failureHook.run();
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
        }
    }

    /**
     * With these non-null values, putOpt behaves like put. A speaker_id of 0 leaves the speaker_id
     * key out of the body. The anonymous flag is always sent, true or false.
     */
    public void postQuestionToReport(int report_id, String question, int speaker_id, boolean anonymous, final Runnable successHook, final Runnable failureHook) {
        try {
            JSONObject params = new JSONObject();
            params.putOpt("question", question);
            params.putOpt("report_id", report_id);
            if (speaker_id != 0) {
                params.putOpt("speaker_id", speaker_id);
            }
            params.putOpt("anonymous", anonymous);
            // report_id goes both in the path, for example reports/15/question, and in the body.
            new ApiRequestTask("POST", "reports/" + report_id + "/question") {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    try {
                        super.onPostExecute(result);
                        if (result.isSuccess) {
                            successHook.run();
                        }
                        else {
                            failureHook.run();
                        }
                    }
                    catch (Exception ex) {
                        failureHook.run();
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
        }
    }

    /**
     * Sent without waiting for a result: there is no hook, the response is ignored, and only a
     * JSON build error is reported.
     */
    public void postHelpQuestion(String question) {
        try {
            JSONObject params = new JSONObject();
            params.putOpt("question", question);
            new ApiRequestTask("POST", "admin_question").execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    /**
     * Turns answers keyed by question id into the array the server takes. For poll 7, {"12": [3,
     * 4]} becomes {"poll_id": 7, "answers": [{"question_id": "12", "answers": [3, 4]}]}.
     * question_id is sent as the key string. Success needs isSuccess and an object under data. The
     * response is stored on the hook before run, so the hook can read it.
     */
    public void postPollAnswers(JSONObject result, int poll_id, final ApiResponseRunnable successHook, final ApiResponseRunnable failHook) {
        try {
            JSONObject params = new JSONObject();
            params.putOpt("poll_id", poll_id);
            JSONArray answers = new JSONArray();
            // The empty array goes into params before it is filled. JSONObject keeps the same
            // array object, so items added in the loop still end up in the request.
            params.putOpt("answers", answers);
            Iterator<String> keys = result.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = new JSONObject();
                item.putOpt("question_id", key);
                item.putOpt("answers", result.get(key));
                answers.put(item);
            }
            new ApiRequestTask("POST", "polls/" + poll_id) {
                @Override
                protected void onPostExecute(ApiResponse response) {
                    try {
                        // optJSONObject returns null for a missing or non-object value, and
                        // instanceof is false for null. So this test means the body holds an
                        // object under data.
                        if (response.isSuccess && (response.data.optJSONObject("data") instanceof JSONObject)) {
                            if (successHook != null) {
                                successHook.response = response;
                                successHook.run();
                            }
                        }
                        else {
                            if (failHook != null) {
                                failHook.response = response;
                                failHook.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postPollAnswers", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (failHook != null) {
                            failHook.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }

    /**
     * An empty list sends nothing. Otherwise the ids are joined into a condition, e.g. [3, 7]
     * gives WHERE id IN (3, 7), and the matching local notes are read through DbHelper. Each note
     * goes to email/notes with report_id, title and text, all in one request with no hook.
     */
    public void postOwnNotes(List<Integer> noteIds) {
        if (noteIds.size() != 0) {
            String idList = TextUtils.join(", ", noteIds);
            // DbHelper receives the condition text with a leading space, as typed here.
            List<ReportNote> notes = DbHelper.getOwnNotes(mContext, " WHERE id IN (" + idList + ")");
            try {
                JSONObject params = new JSONObject();
                JSONArray jsonNotes = new JSONArray();
                params.put("notes", jsonNotes);
                for (ReportNote note : notes) {
                    JSONObject item = new JSONObject();
                    item.put("report_id", note.report_id);
                    item.put("title", note.title);
                    item.put("text", note.body);
                    jsonNotes.put(item);
                }
                new ApiRequestTask("POST", "email/notes").execute(params);
            }
            catch (Exception ex) {
                ExeptionsHandler.getInstance().handleException(mContext, ex);
            }
        }
    }

    /**
     * Builds one entry for each selected presentation of each selected report found in any loaded
     * program's schedule. Each entry carries the first local note for that report. Example:
     * reportIds [5], presentationIds [0, 11], report 5 with presentations 11 and 12 gives
     * {report_id 5, note, presentation_id 11} and {report_id 5, note}. An empty reportIds sends
     * nothing, and ids absent from the loaded programs add no entries.
     */
    public void postEmailReports(List<Integer> reportIds, List<Integer> presentationIds) {
        if (reportIds.size() != 0) {
            String idList = TextUtils.join(", ", reportIds);
            // Notes are selected by report_id here, not by note id as in postOwnNotes.
            List<ReportNote> notes = DbHelper.getOwnNotes(mContext, " WHERE report_id IN (" + idList + ")");
            try {
                JSONObject params = new JSONObject();
                JSONArray jsonReports = new JSONArray();
                params.put("reports", jsonReports);
                // Walks the event held by EventApplication, so the selection only covers programs
                // already loaded there.
                for (ProgramInfo program : getEventApp().getEventInfo().programs) {
                    for (ReportInfo report : program.schedule) {
                        // Only reports whose id is in the list are expanded. The same report
                        // listed in two programs yields entries twice.
                        if (reportIds.contains(report.id)) {
                            ReportNote note = null;
                            for (ReportNote oneNote : notes) {
                                if (oneNote.report_id == report.id) {
                                    note = oneNote;
                                    break;
                                }
                            }
                            for (PresentationInfo presentation : report.presentation) {
                                if (presentationIds.contains(presentation.id)) {
                                    JSONObject item = new JSONObject();
                                    item.put("report_id", report.id);
                                    // In org.json, put with a null value stores nothing, so a
                                    // report without a note has no note key at all.
                                    item.put("note", note == null ? null : note.body);
                                    item.put("presentation_id", presentation.id);
                                    jsonReports.put(item);
                                }
                            }
                            // id 0 requests the report itself without a presentation
                            if (presentationIds.contains(0)) {
                                // This entry has no presentation_id key, which separates it from
                                // the per-presentation entries above.
                                JSONObject item = new JSONObject();
                                item.put("report_id", report.id);
                                item.put("note", note == null ? null : note.body);
                                jsonReports.put(item);
                            }
                        }
                    }
                }
                // A single request carries every entry. If no report matched, the reports array is
                // empty but is still posted.
                new ApiRequestTask("POST", "email/reports").execute(params);
            }
            catch (Exception ex) {
                ExeptionsHandler.getInstance().handleException(mContext, ex);
            }
        }
    }

    /**
     * Creates a one-to-one chat with contact_id. On success, setData fills the local chat from the
     * server's data object. Each message from the list captured before that call is then posted
     * under the chat id that setData left on the chat, and added back to chat.messages. Nothing
     * happens locally on failure.
     */
    public void postStartChat(final ChatInfo chat, int contact_id) {
        try {
            JSONObject params = new JSONObject();
            params.putOpt("to", contact_id);
            new ApiRequestTask("POST", "chats") {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    try {
                        super.onPostExecute(result);
                        if (result.isSuccess) {
                            // Captured before setData, which runs next, so the loop below walks
                            // the messages as they were before the server data was applied.
                            ArrayList<ChatMessage> oldMessages = chat.messages;
                            chat.setData(result.data.optJSONObject("data"));
                            // resend messages written before the chat existed on the server
                            for (ChatMessage unsentMessage : oldMessages) {
                                postChatMessage(chat.id, unsentMessage);
                                chat.messages.add(unsentMessage);
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postChat", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                    }
                }
            }.execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    /**
     * Same flow as postStartChat, but it posts the contact ids as an array to chats/group: [4, 9]
     * gives {"to": [4, 9]}.
     */
    public void postStartGroupChat(final ChatInfo chat, List<Integer> contact_ids) {
        try {
            JSONObject params = new JSONObject();
            JSONArray user_ids = new JSONArray();
            // Each Integer is unboxed into int here, so a null entry in contact_ids throws before
            // any request is made.
            for (int id : contact_ids) {
                user_ids.put(id);
            }
            params.putOpt("to", user_ids);
            new ApiRequestTask("POST", "chats/group") {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    try {
                        super.onPostExecute(result);
                        if (result.isSuccess) {
                            ArrayList<ChatMessage> oldMessages = chat.messages;
                            chat.setData(result.data.optJSONObject("data"));
                            // resend messages written before the chat existed on the server
                            for (ChatMessage unsentMessage : oldMessages) {
                                postChatMessage(chat.id, unsentMessage);
                                chat.messages.add(unsentMessage);
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postChat", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                    }
                }
            }.execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    /**
     * A negative chat_id sends nothing and leaves the message untouched. On success, the
     * message_id from the server is written into the message object passed in.
     */
    public void postChatMessage(int chat_id, final ChatMessage message) {
        if (chat_id >= 0) {
            try {
                JSONObject params = new JSONObject();
                params.put("chat_id", chat_id);
                params.put("message", message.message);
                new ApiRequestTask("POST", "chats/" + chat_id + "/message") {
                    @Override
                    protected void onPostExecute(ApiResponse result) {
                        try {
                            super.onPostExecute(result);
                            if (result.isSuccess) {
                                // optInt gives 0 when message_id is missing. A missing data object
                                // makes this line throw, which is caught and reported below.
                                message.id = result.data.optJSONObject("data").optInt("message_id");
                            }
                        }
                        catch (Exception ex) {
                            Log.e("SBE/API/postChatMessage", "Error", ex);
                            ExeptionsHandler.getInstance().handleException(mContext, ex);
                        }
                    }
                }.execute(params);
            }
            catch (JSONException ex) {
                ExeptionsHandler.getInstance().handleException(mContext, ex);
            }
        }
    }

    /**
     * ids is sent as one string in whatever format the caller built. A negative chat_id sends
     * nothing.
     */
    public void postChatRead(int chat_id, String ids) {
        if (chat_id >= 0) {
            try {
                JSONObject params = new JSONObject();
                params.put("chat_id", chat_id);
                params.put("message_ids", ids);
                new ApiRequestTask("POST", "chats/" + chat_id + "/mark_read").execute(params);
            }
            catch (JSONException ex) {
                ExeptionsHandler.getInstance().handleException(mContext, ex);
            }
        }
    }

    /**
     * Same body as postChatRead minus the chat id, posted to mark_messages_read with no id check.
     */
    public void postMessagesRead(String ids) {
        try {
            JSONObject params = new JSONObject();
            params.put("message_ids", ids);
            new ApiRequestTask("POST", "mark_messages_read").execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    /**
     * chat_id is sent both in the path and in the body. Like the chat actions after it, the
     * request has no hook and its response is not read.
     */
    public void postChatInvite(int chat_id, int user_id) {
        try {
            JSONObject params = new JSONObject();
            params.put("chat_id", chat_id);
            params.put("user", user_id);
            new ApiRequestTask("POST", "chats/" + chat_id + "/invite").execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    public void postChatLeave(int chat_id) {
        try {
            JSONObject params = new JSONObject();
            params.put("chat_id", chat_id);
            new ApiRequestTask("POST", "chats/" + chat_id + "/leave").execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    public void postNewsRead(int news_id) {
        try {
            JSONObject params = new JSONObject();
            params.put("news_id", news_id);
            new ApiRequestTask("POST", "news/" + news_id + "/read").execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    public void postChatDelete(int chat_id) {
        try {
            JSONObject params = new JSONObject();
            params.put("chat_id", chat_id);
            new ApiRequestTask("POST", "chats/" + chat_id + "/delete").execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    /**
     * All ids go in one request. An empty list still posts an empty chat_ids array.
     */
    public void postBatchChatDelete(ArrayList<Integer> ids) {
        try {
            JSONObject params = new JSONObject();
            JSONArray chat_ids = new JSONArray();
            for (Integer id : ids) {
                chat_ids.put(id);
            }
            params.put("chat_ids", chat_ids);
            new ApiRequestTask("POST", "chats/batch_delete").execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    /**
     * Same shape as postBatchChatDelete, posted to chats/batch_exit.
     */
    public void postBatchChatExit(ArrayList<Integer> ids) {
        try {
            JSONObject params = new JSONObject();
            JSONArray chat_ids = new JSONArray();
            for (Integer id : ids) {
                chat_ids.put(id);
            }
            params.put("chat_ids", chat_ids);
            new ApiRequestTask("POST", "chats/batch_exit").execute(params);
        }
        catch (JSONException ex) {
            ExeptionsHandler.getInstance().handleException(mContext, ex);
        }
    }

    /**
     * Copies only contentVisibility, maps, about_page and contacts_text onto the existing event
     * object and discards the rest of the parsed newInfo, so programs, polls and the other
     * sections keep their current data. The hook also runs after a failed response, but not if an
     * exception is thrown first.
     */
    public void reloadConference(final Runnable hook) {
        new ApiRequestTask("GET", "eventinfo") {

            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess && (result.data.opt("data") instanceof JSONObject)) {
                        ConferenceInfo newInfo = new ConferenceInfo(result.data.getJSONObject("data").toString());
                        // Writing into the object held by EventApplication, instead of replacing
                        // it, keeps every existing reference to the event valid.
                        ConferenceInfo event = getEventApp().getEventInfo();
                        event.contentVisibility = newInfo.contentVisibility;
                        event.maps = newInfo.maps;
                        event.about_page = newInfo.about_page;
                        event.contacts_text = newInfo.contacts_text;
                        event.notifyNewMessages();
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getChatUpdate", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }

    /**
     * Replaces the chat's data in place from chats/<id>. It then notifies listeners even when the
     * request failed, and runs the hook last.
     */
    public void getUpdateForChat(final ChatInfo chat, final Runnable hook) {
        new ApiRequestTask("GET", "chats/" + chat.id) {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess && (result.data.opt("data") instanceof JSONObject)) {
                        chat.setData(result.data.optJSONObject("data"));
                    }
                    // Runs outside the success check, so listeners are notified after a failed
                    // request too.
                    getEventApp().getEventInfo().notifyNewMessages();
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getChatUpdate", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }
    /**
     * Replaces the user's whole chat list only when data is an array. An object or a missing value
     * leaves the current chats as they are.
     */
    public void getUpdateForAllChats(final Runnable hook) {
        new ApiRequestTask("GET", "chats") {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess && (result.data.opt("data") instanceof JSONArray)) {
                        getEventApp().getUserInfo().setChats((JSONArray) result.data.opt("data"));
                    }
                    getEventApp().getEventInfo().notifyNewMessages();
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getChatUpdateAll", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }
    /**
     * Merges the response into the existing PollInfo with Jackson's readerForUpdating. Fields
     * present in the JSON overwrite the poll's values, absent fields keep theirs, and references
     * to the poll stay valid. ACCEPT_SINGLE_VALUE_AS_ARRAY lets a single value fill a list field.
     * If data is missing, opt returns null and toString throws; the exception is reported and the
     * hook is skipped.
     */
    public void getUpdateForPoll(final PollInfo poll, final Runnable hook) {
        new ApiRequestTask("GET", "polls/" + poll.id) {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess) {
                        ObjectMapper mapper = JacksonNonBlockingObjectMapperFactory.getObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
                        ObjectReader reader = mapper.readerForUpdating(poll);
                        reader.readValue(result.data.opt("data").toString());
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getPollUpdate", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }
    /**
     * Options are replaced only when data is an object, the same rule loadConference applies.
     */
    public void getUpdateForOptions(final Runnable hook) {
        new ApiRequestTask("GET", "options") {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess) {
                        if (result.data.optJSONObject("data") instanceof JSONObject) {
                            getEventApp().getEventInfo().setOptions(result.data.optJSONObject("data"));
                        }
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getUpdateForOptions", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }
    /**
     * Posts the full list of report ids, so [3, 8] gives {"reports": [3, 8]}. Success needs
     * isSuccess and an object under data. An exception while handling the result is reported and
     * then runs hookOnFail.
     */
    public void postPersonalReports(final ArrayList<Integer> personalReportIds, final Runnable hookOnSuccess, final Runnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            JSONArray jsonReportId = new JSONArray();
            params.put("reports", jsonReportId);
            for (int id : personalReportIds) {
                jsonReportId.put(id);
            }
            new ApiRequestTask("POST", "myprg") {
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postPersonalReports", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postPersonalReports", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }
    /**
     * setPrograms must run before createViewableLists, which rebuilds programsCurrent from the new
     * programs under the static lock.
     */
    public void getUpdateForPrograms(final Runnable hook) {
        new ApiRequestTask("GET", "programs") {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess) {
                        getEventApp().getEventInfo().setPrograms(result.data.optJSONArray("data"));
                        createViewableLists(getEventApp().getEventInfo());
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getUpdateForPrograms", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }
    /**
     * Parses the returned program array with Jackson through BaseModel.stringToObject. It then
     * applies it to the existing programsCurrent with setFavouriteStatusAs and -1, as
     * createViewableLists does, without rebuilding the lists, so programsCurrent must already
     * exist. A missing data array throws; the exception is reported and the hook is skipped.
     */
    public void getUpdateForMyPrograms(final Runnable hook) {
        new ApiRequestTask("GET", "my_program") {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess) {
                        // The TypeReference keeps the generic element type, so Jackson builds
                        // ProgramInfo objects rather than plain maps.
                        ArrayList<ProgramInfo> myPrograms = BaseModel.stringToObject(result.data.optJSONArray("data").toString(),
                                new TypeReference<ArrayList<ProgramInfo>>(){});
                        ConferenceInfo conferenceInfo = getEventApp().getEventInfo();
                        conferenceInfo.programsCurrent.setFavouriteStatusAs(myPrograms, -1);
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getUpdateForPrograms", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }

    /**
     * Replaces the polls from the data array whenever the request succeeded. A failure keeps the
     * old polls and still runs the hook.
     */
    public void getUpdateForPolls(final Runnable hook) {
        new ApiRequestTask("GET", "polls") {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess) {
                        getEventApp().getEventInfo().setPolls(result.data.optJSONArray("data"));
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getUpdateForPolls", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }

    /**
     * Same pattern as getUpdateForPolls, applied to the news feed.
     */
    public void getUpdateForNews(final Runnable hook) {
        new ApiRequestTask("GET", "newsfeed") {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess) {
                        getEventApp().getEventInfo().setNews(result.data.optJSONArray("data"));
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getUpdateForPolls", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }

    /**
     * Same pattern as getUpdateForPolls, applied to the contacts.
     */
    public void getUpdateForContacts(final Runnable hook) {
        new ApiRequestTask("GET", "contacts") {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess) {
                        getEventApp().getEventInfo().setContacts(result.data.optJSONArray("data"));
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getUpdateForContacts", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }
    /**
     * Order matters here. The user info is updated first, so me.read_message_ids holds the
     * server's list when DbHelper.markOldRead receives it. Listeners are notified only after both
     * steps.
     */
    public void getUpdateForUserInfo(final Runnable hook) {
        new ApiRequestTask("GET", "userinfo") {
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess) {
                        JSONObject userInfoJson = result.data.optJSONObject("data");
                        getEventApp().getUserInfo().updateFromJson(userInfoJson);
                        DbHelper.markOldRead(getEventApp(), getEventApp().getUserInfo().me.read_message_ids);
                        getEventApp().getEventInfo().notifyNewMessages();
                    }
                    if (hook != null) {
                        hook.run();
                    }
                }
                catch (Exception ex) {
                    Log.e("SBE/API/getUpdateForUserinfo", "Error", ex);
                    ExeptionsHandler.getInstance().handleException(mContext, ex);
                }
            }
        }.execute((JSONObject[]) null);
    }

    /**
     * The shared models and the external files directory all come from this singleton, not from
     * mContext.
     */
    EventApplication getEventApp() {
        return EventApplication.getInstance();
    }

    /**
     * Writes into the backups subfolder of the external files directory and overwrites any file of
     * the same name. The text is encoded as UTF-8, matching readStringFromFile.
     */
    void saveStringToFile(String filename, String content) throws Exception {
        File subfolder = new File(getEventApp().getExternalFilesDir(null), "backups");
        // The folder has to exist before the stream opens, because FileOutputStream does not
        // create missing parent folders.
        subfolder.mkdirs();
        File f = new File(getEventApp().getExternalFilesDir(null),"backups/"+filename);
        FileOutputStream fs = new FileOutputStream(f);
        fs.write(content.getBytes("UTF-8"));
        fs.close();
    }

    /**
     * The name is relative to the external files root, not to backups, so callers include the
     * folder, as in last_good<token>/chats.json. A missing file throws from the stream
     * constructor, which sits outside the try. A read error after opening returns null instead.
     * Once the stream is open, finally closes it in every case.
     */
    String readStringFromFile(String filename) throws Exception {
        File f = new File(getEventApp().getExternalFilesDir(null),filename);
        FileInputStream stream = new FileInputStream(f);
        try {
            Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            // Reads up to 8192 chars at a time until read reports the end of the stream.
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        } finally {
            stream.close();
        }
    }

    /**
     * Each entry is written on its own; a failed write is printed and the loop goes on. Files
     * written on earlier runs stay in the folder unless overwritten.
     */
    void doBackup(HashMap<String, String> data) {
        for (Map.Entry<String, String> row : data.entrySet()) {
            try {
                saveStringToFile(row.getKey(), row.getValue());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Promotes the latest backups folder to last_good<token>. Any previous one is deleted first,
     * because renaming onto an existing non-empty directory fails. After a successful rename,
     * backups no longer exists, and the next saveStringToFile creates it again.
     */
    public void moveBackupToLastGood() {
        Log.e("SBE/MoveToLast","Start");
        try {
            File backup = new File(getEventApp().getExternalFilesDir(null), "backups");
            File oldGood = new File(getEventApp().getExternalFilesDir(null), "last_good"+mToken);
            if (oldGood.exists()) {
                deleteDirectory(oldGood);
            }
            backup.renameTo(oldGood);
        }
        catch (Exception ex) {
            Log.e("SBE/MoveToLast", "Move Error",ex);
        }
    }

    /**
     * Rebuilds the user from the userinfo.json and chats.json that loadUser saved and
     * moveBackupToLastGood promoted. Unlike loadUser it returns no null: a missing or unparsable
     * file throws, so callers must handle the exception.
     */
    public UserInfo recoverLastBackupUser() throws Exception {
        JSONObject info = new JSONObject(readStringFromFile("last_good"+mToken+"/userinfo.json"));
        UserInfo result = new UserInfo(info.optJSONObject("data"));
        result.setChats(new JSONObject(readStringFromFile("last_good"+mToken+"/chats.json")).optJSONArray("data"));
        return result;
    }

    /**
     * Mirrors loadConference from the saved files. As in the live load, options go through
     * optJSONObject, while a missing data key for the event, programs, contacts, polls, newsfeed
     * or rating throws to the caller.
     */
    public ConferenceInfo recoverLastBackupEvent() throws Exception {
        JSONObject info = new JSONObject(readStringFromFile("last_good"+mToken+"/eventinfo.json"));
        ConferenceInfo result = new ConferenceInfo(info.getJSONObject("data").toString());
        result.setOptions(new JSONObject(readStringFromFile("last_good"+mToken+"/options.json")).optJSONObject("data"));
        result.setPrograms(new JSONObject(readStringFromFile("last_good"+mToken+"/programs.json")).getJSONArray("data"));
        result.setContacts(new JSONObject(readStringFromFile("last_good"+mToken+"/contacts.json")).getJSONArray("data"));
        result.setPolls(new JSONObject(readStringFromFile("last_good"+mToken+"/polls.json")).getJSONArray("data"));
        result.setNews(new JSONObject(readStringFromFile("last_good" + mToken + "/newsfeed.json")).getJSONArray("data"));
        result.setRating(new JSONObject(readStringFromFile("last_good" + mToken + "/user_rating.json")).getJSONObject("data"));
        // Always creates a new ViewableLists here instead of calling createViewableLists. So no
        // lock is taken and no existing programsCurrent is reused, and the first program must
        // exist.
        result.programsCurrent = new ViewableLists(result.programs.get(0).schedule, result.programs.get(0).sessions, false, mContext);
        result.programsCurrent.setFavouriteStatusAs(result.programs, -1);
        result.programsCurrent.setRegisteredStatusAs(result.programs, -2);
        return result;
    }

    /**
     * Sends the profile form to register. Each show_ flag is sent inverted as a hide_ field, so
     * show_email true gives hide_email false. With no current photo_url and no new image,
     * delete_photo is set. With an image the request becomes multipart, with the file as photo.
     * For guests the token flag is cleared on the task.
     */
    public void postRegistration(ContactInfo user, File image, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            params.put("mode", "form");
            params.put("first_name", user.first_name);
            params.put("last_name", user.last_name);
            params.put("middle_name", user.middle_name);
            params.put("job", user.job_title);
            params.put("company", user.company_name);
            params.put("about", user.about);
            params.put("email", user.contact_email);
            params.put("phone", user.contact_phone);
            params.put("site", user.site);
            params.put("hide_email", !user.show_email);
            params.put("hide_phone", !user.show_phone);
            params.put("hide_site", !user.show_site);
            params.put("allow_chat", user.allow_chat);
            params.put("hide_job_title", !user.show_job_title);
            params.put("division", user.division);
            params.put("hide_division", !user.show_division);
            params.put("hide_company_name", !user.show_company_name);
            params.put("company_profile", user.company_profile);
            params.put("hide_company_profile", !user.show_company_profile);
            params.put("company_phone", user.company_phone);
            params.put("hide_company_phone", !user.show_company_phone);
            params.put("company_email", user.company_email);
            params.put("hide_company_email", !user.show_company_email);
            params.put("company_address", user.company_address);
            params.put("company_zip", user.company_zip);
            params.put("company_city", user.company_city);
            params.put("company_country", user.company_country);
            // The ternary gives the same inverted value as the ! used for the other hide_ fields.
            params.put("hide_company_address", user.show_company_address ? false : true);
            // md5 of first name, last name and contact email joined with a fixed suffix and no
            // separators, sent as 32 hex chars.
            params.put("secret", md5(user.first_name + user.last_name + user.contact_email + "REGISTRATION_SECRET_PLACEHOLDER"));
            params.put("app_type", "android/mqtt");
            params.putOpt("device_token", LoginActivity.uuid(getEventApp().getApplicationContext()));
            DisplayMetrics dm = new DisplayMetrics();
            // Joins Build.ID, the release version and Build.DEVICE with the width, height and
            // density fields of dm into one text of the form id release device WxH:wxh@dpi.
            params.putOpt("device_model", Build.ID + " " + Build.VERSION.RELEASE + " " + Build.DEVICE + " WxH:" + dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi);

            if (user.photo_url == null && image == null) {
                params.put("delete_photo", true);
            }
            ApiRequestTask task = new ApiRequestTask("POST", "register") {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postUserRegistration", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            };
            // Both setters must run before execute, because doInBackground reads these fields on
            // the worker thread.
            task.setNoToken(user.isGuest());
            if (image != null) {
                task.setMultipart("photo", image);
            }
            task.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postUserRegistration", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }

    /**
     * Registers from social-login data with mode fb. optString yields an empty string for missing
     * keys, so none of these reads throws. The account id also builds the photo address, with a
     * fixed height of 200. The secret is derived as in postRegistration, and the guest flag goes
     * straight to setNoToken.
     */
    public void postFacebookRegistration(JSONObject data, boolean isGuest, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            params.put("mode", "fb");
            String uid = data.optString("id");

            params.putOpt("fb_uid", uid);
            params.putOpt("access_token", data.optString("access_token"));

            params.put("first_name", data.optString("first_name"));
            params.put("last_name", data.optString("last_name"));
            params.put("email", data.optString("email"));

            params.putOpt("photo_url", "https://graph.facebook.com/"+uid+"/picture?height=200");

            params.put("secret", md5(data.optString("first_name") + data.optString("last_name") + data.optString("email") + "REGISTRATION_SECRET_PLACEHOLDER"));
            params.put("app_type", "android/mqtt");
            params.putOpt("device_token", LoginActivity.uuid(getEventApp().getApplicationContext()));
            DisplayMetrics dm = new DisplayMetrics();
            params.putOpt("device_model", Build.ID + " " + Build.VERSION.RELEASE + " " + Build.DEVICE + " WxH:" + dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi);

            ApiRequestTask task = new ApiRequestTask("POST", "register") {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postUserRegistration", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            };
            task.setNoToken(isGuest);
            task.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postUserRegistration", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }

    }

    /**
     * news_id goes in both the path and the body. The hooks follow the common pattern. Success
     * needs an object under data and hands the response to the success hook. Any other result
     * hands it to the fail hook. An exception runs the fail hook without setting response.
     */
    public void postNewsLike(int news_id, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            JSONArray jsonNotes = new JSONArray();
            params.put("news_id", news_id);
            params.put("mode", "like");
            new ApiRequestTask("POST", "/newsfeed/"+news_id+"/like"){
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postNewsLike", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postNewsLike", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }

    /**
     * Posts the comment text for news_id, handling the hooks as in postNewsLike.
     */
    public void postNewsComment(int news_id, String text, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            JSONArray jsonNotes = new JSONArray();
            params.put("news_id", news_id);
            params.put("text", text);
            new ApiRequestTask("POST", "/newsfeed/"+news_id+"/comment"){
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postNewsLike", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postNewsLike", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }
    /**
     * Calling execute with no arguments works because the GET branch never reads the data array.
     * Success requires an object under data, not an array.
     */
    public void getNewsComments(int news_id, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            new ApiRequestTask("GET", "/newsfeed/"+news_id+"/comments"){
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postNewsLike", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute();
        }
        catch (Exception e) {
            Log.e("SBE/API/postNewsLike", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }

    /**
     * Rewrites the body before sending it. Raw newlines become br tags, so Html.fromHtml, which
     * treats plain newlines as whitespace, still produces line breaks. Each newline in the
     * resulting plain text, with markup and entities resolved, is then marked with a br tag again.
     * The title is the first 200 chars of this processed text.
     */
    public void postNews(String title, String body, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            JSONArray jsonNotes = new JSONArray();
            body = Html.fromHtml(body.replaceAll("\n", "\n<br/>")).toString().replaceAll("\n", "\n<br/>");
            params.put("text", body);
            int maxLen = 200;
            // Clamps the length so substring stays in range: a 50-char body gives a 50-char title,
            // while a 500-char body gives the first 200, which may end inside a br tag.
            if (maxLen > body.length()) {
                maxLen = body.length();
            }
            params.put("title", body.substring(0, maxLen));
            new ApiRequestTask("POST", "/newsfeed") {
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postNewsLike", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postNewsLike", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }


    /**
     * Stores the new rating on the shared event only when data is an object. The hook runs only in
     * that case, never after a failure.
     */
    public void getRatingUpdate(final Runnable hookOnSuccess) {
        try {
            new ApiRequestTask("GET", "user_rating"){
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            getEventApp().getEventInfo().setRating(result.data.optJSONObject("data"));

                            if (hookOnSuccess != null) {
                                hookOnSuccess.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postNewsLike", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                    }
                }
            }.execute();
        }
        catch (Exception e) {
            Log.e("SBE/API/getRatingUpdate", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }
    /**
     * Posts the name and division; no hook is attached and the response is not read.
     */
    public void postStarVote(String name, String division) {
        try {
            JSONObject params = new JSONObject();
            params.put("name", name);
            params.put("division", division);
            new ApiRequestTask("POST", "/starclub_vote").execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/starVote", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }

    /**
     * mode is passed through unchanged. On success, remaining_quota from the response overwrites
     * the item's value, or 0 if the key is missing, before hookOnSuccess runs. The success hook
     * gets no response assigned here.
     */
    public void postReportRegistration(final ViewableScheduleItem item, String mode, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            JSONArray jsonNotes = new JSONArray();
            params.put("report_id", item.id);
            params.put("mode", mode);
            new ApiRequestTask("POST", "/myprg/register"){
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            item.remaining_quota = result.data.optJSONObject("data").optInt("remaining_quota");
                            if (hookOnSuccess != null) {
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postPersonalReports", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postReportRegistration", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the default charset: 32 chars for the
     * 16 digest bytes. If MD5 is unavailable it returns an empty string.
     */
    public static String md5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // The & 0xFF removes sign extension, so byte -1 becomes 255. OR with 0x100 then
                // forces three hex digits, and substring(1,3) keeps two with any leading zero:
                // byte 0x0A gives 0x10A, text 10a, kept as 0a. Byte -1 gives 1ff, kept as ff.
                String st = Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3);
                if (st.length() < 2) st = "0"+st;
                sb.append(st);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * report_id goes in the path and question_id in the body. The hooks are handled as in
     * postNewsLike.
     */
    public void postQuestionLike(int report_id, int question_id, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            JSONArray jsonNotes = new JSONArray();
            params.put("question_id", question_id);
            params.put("mode", "like");
            new ApiRequestTask("POST", "/reports/"+report_id+"/like"){
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postQuestionLike", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postQuestionLike", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }
    /**
     * Unlike the other hook calls, success here requires an array under data. The empty params
     * object is passed to execute, but the GET branch ignores it.
     */
    public void getReportQuestions(int report_id, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            new ApiRequestTask("GET", "/reports/"+report_id+"/questions"){
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONArray("data") instanceof JSONArray)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postQuestionLike", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postQuestionLike", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }

    /**
     * Submits the scanned code unchanged and handles the hooks as in postNewsLike.
     */
    public void postQrRedeem(String code, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
        try {
            JSONObject params = new JSONObject();
            JSONArray jsonNotes = new JSONArray();
            params.put("code", code);
            new ApiRequestTask("POST", "/qr_redeem"){
                protected void onPostExecute(ApiResponse result) {
                    super.onPostExecute(result);
                    try {
                        if (result.isSuccess && (result.data.optJSONObject("data") instanceof JSONObject)) {
                            if (hookOnSuccess != null) {
                                hookOnSuccess.response = result;
                                hookOnSuccess.run();
                            }
                        }
                        else {
                            if (hookOnFail != null) {
                                hookOnFail.response = result;
                                hookOnFail.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SBE/API/postQrRedeem", "Error", ex);
                        ExeptionsHandler.getInstance().handleException(mContext, ex);
                        if (hookOnFail != null) {
                            hookOnFail.run();
                        }
                    }
                }
            }.execute(params);
        }
        catch (Exception e) {
            Log.e("SBE/API/postQrRedeem", "Error", e);
            ExeptionsHandler.getInstance().handleException(mContext, e);
        }
    }


}
