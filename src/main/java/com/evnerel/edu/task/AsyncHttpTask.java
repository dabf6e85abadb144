/*
 * Runs one HTTP request against the app server on a background thread and hands the result to a
 * callback on the main thread. The task type chooses the path and query in getGenerateUri, the
 * method (multipart POST for UPLOAD, GET otherwise), the response charset and how the body is
 * read: raw bytes for GET_PIC, JSON parsed by processResponse for the rest. Caught network and
 * HTTP failures become a TaskResponse holding only a reason message. mTaskId is filled while the
 * URL is built and echoed in the response so callers can match replies to requests.
 */
package com.evnerel.edu.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evnerel.edu.MyApp;
import com.evnerel.history.Question;
import com.evnerel.tools.CustomHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An AsyncTask runs only once, so callers build a new task with its type and callback for each
 * request.
 */
public class AsyncHttpTask extends AsyncTask<HashMap<String,String>, Integer, TaskResponse> {

	private static final String TAG = "AsyncHttpTask";

	/**
	 * Index of the task, used by sign history and picture tasks
	 */
	private int mTaskId;
	/**
	 * Type of the task
	 */
	private TaskType mTaskType;
	/**
	 * Callback object of the task
	 */
	private TaskCallback mCallback;

	/**
	 * Each value selects a path and parameter set in getGenerateUri; GET_PIC instead uses a full
	 * URL given in its params.
	 */
	public enum TaskType {
		OPEN,
		CAPTCHA,
		REG,
		LOGIN,
		RESET,
		UPLOAD,
		SEARCH,
		SIGN,
		SIGN_HIS,
		SYN_HIS,
		GET_PIC,
		VERSION
	};

	// path parameters
	public static final String OPEN_PATH = "open";
	public static final String CAPTCHA_PATH = "verify";
	public static final String REG_PATH = "regis";
	public static final String LOGIN_PATH = "login";
	public static final String UPLOAD_PATH = "upload";
	public static final String SEARCH_PATH = "search";
	public static final String SIGN_PATH = "sign";
	public static final String SIGN_HIS_PATH = "signHistory";
	public static final String SYN_HIS_PATH = "searchHistory";
	public static final String LATEST_VER_PATH = "latestVersion";

	// Open Task
	public static final String OPEN_PARAM_MSGID = "msgid";
	public static final String OPEN_PARAM_IMEI = "imei";
	public static final String OPEN_PARAM_VERSION = "ver";

	// captcha task
	public static final String CAPTCHA_PARAM_PHONE = "ph";

	// register task
	public static final String REG_PARAM_PHONE = "ph";
	public static final String REG_PARAM_PASSWORD = "pswd";
	public static final String REG_PARAM_CAPTCHA = "vrf";
	public static final String REG_PARAM_INVITER = "inviter_ph";

	// login task
	public static final String LOGIN_PARAM_TYPE = "type";
	/**
	 * Values for LOGIN_PARAM_TYPE.
	 */
	public static final String LOGIN_TYPE_PHONE = "phone";
	public static final String LOGIN_TYPE_QQ = "qq";
	public static final String LOGIN_TYPE_WECHAT = "weixin";
	public static final String LOGIN_PARAM_ID = "id";
	public static final String LOGIN_PARAM_PASSWORD = "pswd";
	public static final String LOGIN_PARAM_MSGID = "msgid";
	public static final String LOGIN_PARAM_CAPTCHA = "vrf";

	// reset parameter use login parameter

	// upload task
	public static final String UPLOAD_PARAM_ID = "id";
	public static final String UPLOAD_PARAM_PIC_PATH = "pic_path";

	// search task
	public static final String SEARCH_PARAM_QUESTION_ID = "qid";
	/**
	 * GET_PIC parameters: the full image URL and a decimal id that is kept in mTaskId.
	 */
	public static final String GET_PIC_URL = "pic_url";
	public static final String GET_PIC_ID = "id";

	// sign task
	public static final String SIGN_PARAM_DATE = "date";

	// sign history task
	public static final String SIGN_HIS_PARAM_ID = "sign_history_id";
	public static final String SIGN_HIS_PARAM_START = "start_date";
	public static final String SIGN_HIS_PARAM_END = "end_date";

	// sync history task
	public static final String SYN_HIS_PARAM_PAGE_SIZE = "page_size";
	public static final String SYN_HIS_PARAM_PAGE_NUM = "page_num";
	public static final String SYN_HIS_PARAM_START_DATE = "start_date";
	public static final String SYN_HIS_PARAM_END_DATE = "end_date";

	/**
	 * Callback interface to process the response of the task
	 */
	public interface TaskCallback {
		/**
		 * Called on the main thread from onPostExecute; after a failed request the response may
		 * carry only a reason.
		 */
		void processTaskResult(TaskResponse taskResponse);
	}

	/**
	 * mTaskId starts at 0, and only SIGN_HIS and GET_PIC overwrite it.
	 */
	public AsyncHttpTask(TaskType taskType, TaskCallback callback) {
		mTaskType = taskType;
		mCallback = callback;
		mTaskId = 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected TaskResponse doInBackground(HashMap<String, String>... params) {
		TaskResponse taskResponse;
		// A task cancelled before it starts skips the request and returns null.
		if (isCancelled()) {
			taskResponse = null;
		} else {
			// get the shared http client
			HttpClient httpClient = CustomHttpClient.getHttpClient();

			// generate uri use the params
			String generateUri = getGenerateUri(params[0]);
			HttpRequestBase request;
			HttpResponse response;

			// Every type but UPLOAD is a plain GET whose data sits in the query string.
			if (mTaskType != TaskType.UPLOAD) {
				request = new HttpGet(generateUri);
			} else {
				// UPLOAD_PARAM_PIC_PATH must name a local file; a null value makes the File
				// constructor throw.
				File file = new File(params[0].get(UPLOAD_PARAM_PIC_PATH));
				// check that whether the photo exists' or not
				if (!file.exists()) {
					// Returns early with only a reason, leaving result unset.
					taskResponse = new TaskResponse();
					taskResponse.setReason("找不到要上传的图片");
					return taskResponse;
				}
				request = new HttpPost(generateUri);

				MultipartEntity multipartEntity = new MultipartEntity();
				// read the photo from file and store it
				FileBody fileBody = new FileBody(file);

				// The file travels as the multipart part named ocr_img, while id and login type
				// stay in the query string.
				multipartEntity.addPart("ocr_img", fileBody);
				((HttpPost) request).setEntity(multipartEntity);
			}

			// SocketTimeoutException and ClientProtocolException are subclasses of IOException, so
			// they must be caught ahead of it for their own messages to be used; in the reverse
			// order the code would not compile.
			try {
				// Only status 200 counts as success; any other status yields a response with just
				// a reason.
				if ((response = httpClient.execute(request)).getStatusLine().getStatusCode() == 200) {
					String tempString;
					String charset = "utf-8";

					// SEARCH bodies are decoded as GBK, every other text body as UTF-8.
					if (mTaskType == TaskType.SEARCH) {
						charset = "gbk";
					}

					if (mTaskType != TaskType.GET_PIC) {
						tempString = EntityUtils.toString(response.getEntity(), charset);
						taskResponse = processResponse(tempString);
					} else {
						// Picture bytes are returned unparsed with result "ok" and the reason set
						// to mTaskId, for example "7" for id 7, so the caller can tell which
						// picture arrived.
						byte[] pic_content = EntityUtils.toByteArray(response.getEntity());
						taskResponse = new TaskResponse();
						taskResponse.setResult("ok");
						taskResponse.setReason(String.valueOf(mTaskId));
						taskResponse.setContent(pic_content);
					}
				} else {
					Log.d(TAG, "Task response: " + response.toString());
					taskResponse = new TaskResponse();
					taskResponse.setReason("服务器返回错误");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				taskResponse = new TaskResponse();
				taskResponse.setReason("客户端协议出错");
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				taskResponse = new TaskResponse();
				taskResponse.setReason("网络超时");
			} catch (IOException e) {
				e.printStackTrace();
				taskResponse = new TaskResponse();
				taskResponse.setReason("网络错误");
			}
		}

		return taskResponse;
	}

	/**
	 * Generate uri according to the task type
	 */
	private String getGenerateUri(HashMap<String,String> params) {
		// Scheme and authority come from MyApp, so only path and query differ between types.
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(MyApp.getInstance().getServerScheme());
		builder.authority(MyApp.getInstance().getServerAuthority());

		switch (mTaskType) {
		case OPEN: {
			builder.path(OPEN_PATH);
			builder.appendQueryParameter(OPEN_PARAM_MSGID, params.get(OPEN_PARAM_MSGID));
			builder.appendQueryParameter(OPEN_PARAM_IMEI, params.get(OPEN_PARAM_IMEI));
			builder.appendQueryParameter(OPEN_PARAM_VERSION, params.get(OPEN_PARAM_VERSION));
			break;
		}
		case CAPTCHA: {
			builder.path(CAPTCHA_PATH);
			builder.appendQueryParameter(CAPTCHA_PARAM_PHONE, params.get(CAPTCHA_PARAM_PHONE));
			break;
		}
		case REG: {
			builder.path(REG_PATH);
			builder.appendQueryParameter(REG_PARAM_PHONE, params.get(REG_PARAM_PHONE));
			builder.appendQueryParameter(REG_PARAM_PASSWORD, params.get(REG_PARAM_PASSWORD));
			builder.appendQueryParameter(REG_PARAM_CAPTCHA, params.get(REG_PARAM_CAPTCHA));
			builder.appendQueryParameter(REG_PARAM_INVITER, params.get(REG_PARAM_INVITER));
			break;
		}
		case LOGIN: {
			builder.path(LOGIN_PATH);
			builder.appendQueryParameter(LOGIN_PARAM_TYPE, params.get(LOGIN_PARAM_TYPE));
			builder.appendQueryParameter(LOGIN_PARAM_ID, params.get(LOGIN_PARAM_ID));
			builder.appendQueryParameter(LOGIN_PARAM_PASSWORD, params.get(LOGIN_PARAM_PASSWORD));
			builder.appendQueryParameter(LOGIN_PARAM_MSGID, params.get(LOGIN_PARAM_MSGID));
			break;
		}
		case RESET: {
			// RESET targets the same path as LOGIN and adds the vrf captcha.
			builder.path(LOGIN_PATH);
			builder.appendQueryParameter(LOGIN_PARAM_TYPE, params.get(LOGIN_PARAM_TYPE));
			builder.appendQueryParameter(LOGIN_PARAM_ID, params.get(LOGIN_PARAM_ID));
			builder.appendQueryParameter(LOGIN_PARAM_PASSWORD, params.get(LOGIN_PARAM_PASSWORD));
			builder.appendQueryParameter(LOGIN_PARAM_MSGID, params.get(LOGIN_PARAM_MSGID));
			builder.appendQueryParameter(LOGIN_PARAM_CAPTCHA, params.get(LOGIN_PARAM_CAPTCHA));
			break;
		}
			// generate uri for upload task
		case UPLOAD: {
			builder.path(UPLOAD_PATH);
			// UPLOAD reuses LOGIN_PARAM_TYPE alongside its own id.
			builder.appendQueryParameter(LOGIN_PARAM_TYPE, params.get(LOGIN_PARAM_TYPE));
			builder.appendQueryParameter(UPLOAD_PARAM_ID, params.get(UPLOAD_PARAM_ID));
			break;
		}
		case SEARCH: {
			builder.path(SEARCH_PATH);
			builder.appendQueryParameter(SEARCH_PARAM_QUESTION_ID, params.get(SEARCH_PARAM_QUESTION_ID));
			break;
		}
		case SIGN: {
			builder.path(SIGN_PATH);
			builder.appendQueryParameter(LOGIN_PARAM_TYPE, params.get(LOGIN_PARAM_TYPE));
			builder.appendQueryParameter(LOGIN_PARAM_ID, params.get(LOGIN_PARAM_ID));
			builder.appendQueryParameter(SIGN_PARAM_DATE, params.get(SIGN_PARAM_DATE));
			break;
		}
		case SIGN_HIS: {
			builder.path(SIGN_HIS_PATH);
			builder.appendQueryParameter(LOGIN_PARAM_TYPE, params.get(LOGIN_PARAM_TYPE));
			builder.appendQueryParameter(LOGIN_PARAM_ID, params.get(LOGIN_PARAM_ID));
			builder.appendQueryParameter(SIGN_HIS_PARAM_START, params.get(SIGN_HIS_PARAM_START));
			builder.appendQueryParameter(SIGN_HIS_PARAM_END, params.get(SIGN_HIS_PARAM_END));
			// SIGN_HIS_PARAM_ID must hold a decimal integer or parseInt throws; it is not sent but
			// kept in mTaskId and appended to signData by processResponse.
			mTaskId = Integer.parseInt(params.get(SIGN_HIS_PARAM_ID));
			break;
		}
		case SYN_HIS: {
			builder.path(SYN_HIS_PATH);
			builder.appendQueryParameter(LOGIN_PARAM_TYPE, params.get(LOGIN_PARAM_TYPE));
			builder.appendQueryParameter(LOGIN_PARAM_ID, params.get(LOGIN_PARAM_ID));
			builder.appendQueryParameter(SYN_HIS_PARAM_START_DATE, params.get(SYN_HIS_PARAM_START_DATE));
			builder.appendQueryParameter(SYN_HIS_PARAM_END_DATE, params.get(SYN_HIS_PARAM_END_DATE));
			builder.appendQueryParameter(SYN_HIS_PARAM_PAGE_SIZE, params.get(SYN_HIS_PARAM_PAGE_SIZE));
			builder.appendQueryParameter(SYN_HIS_PARAM_PAGE_NUM, params.get(SYN_HIS_PARAM_PAGE_NUM));
			break;
		}
		case GET_PIC: {
			// Returns the given URL as is, without the server scheme and authority and without the
			// logging below.
			mTaskId = Integer.parseInt(params.get(GET_PIC_ID));
			Log.d(TAG, "Task type: [" + mTaskType.name() + "] Task Uri: " + params.get(GET_PIC_URL));
			return params.get(GET_PIC_URL);
		}
		case VERSION: {
			builder.path(LATEST_VER_PATH);
			break;
		}
		// Any type not listed gets a URL with only scheme and authority.
		default:
			break;
		}

		// Built before clearQuery below, so the returned URL keeps its query while the log shows
		// only the path, leaving values such as pswd out of the log.
		String generateUri = builder.build().toString();
		Log.d(TAG, "Task type: [" + mTaskType.name() + "] Task Uri: " + builder.clearQuery().build().toString());

		return generateUri;
	}

	@Override
	protected void onPostExecute(TaskResponse result) {
		// A task cancelled while running gives no callback.
		if (!isCancelled()) {
			mCallback.processTaskResult(result);
		}
	}

	/**
	 * reason and result are read first and must be present; a JSONException from any lookup is
	 * caught, so the response keeps only the fields set before it. Example: a SEARCH reply without
	 * ans comes back with reason and result but no question.
	 */
	private TaskResponse processResponse(String res) {
		TaskResponse taskResponse = new TaskResponse();
		try {
			JSONTokener jsonParser = new JSONTokener(res);
			JSONObject jsonObject = new JSONObject(jsonParser);

			taskResponse.setReason(jsonObject.getString("reason"));
			taskResponse.setResult(jsonObject.getString("result"));

			if (mTaskType == TaskType.SIGN_HIS) {
				// Example: signData "abc" with mTaskId 3 gives "abc@3".
				taskResponse.setSignData(jsonObject.getString("signData") + "@" + mTaskId);
			} else if (mTaskType == TaskType.SYN_HIS) {
				// questionNum arrives as a string; when it is 0 the questions array is not read
				// and no list is set.
				taskResponse.setQuestNum(Integer.parseInt(jsonObject.getString("questionNum")));
				if (taskResponse.getQuestNum() != 0) {
					JSONArray jsonarray = jsonObject.getJSONArray("questions");
					Log.d(TAG, "jsonarray length: " + jsonarray.length());
					List<Question> list = new LinkedList<Question>();
					// Each element needs quest_id, pic_url and time; one missing key aborts the
					// whole list.
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject tempobj = jsonarray.getJSONObject(i);
						Question question = new Question();
						question.setId(tempobj.getString("quest_id"));
						question.setImgUrl(tempobj.getString("pic_url"));
						question.setTime(tempobj.getString("time"));
						list.add(question);
					}
					taskResponse.setQuestionList(list);
				}
			}

			// A separate chain from the history checks above, since SEARCH and VERSION carry their
			// own fields next to reason and result.
			if (mTaskType == TaskType.SEARCH) {
				Question question = new Question();
				question.setId(jsonObject.getString("quest_id"));
				question.setImgUrl(jsonObject.getString("pic_url"));
				question.setAnsString(jsonObject.getString("ans"));
				question.setTime(jsonObject.getString("time"));
				taskResponse.setQuestion(question);
			} else if (mTaskType == TaskType.VERSION) {
				// upgrade becomes the update flag that StartUpActivity stores in MyApp.
				taskResponse.setVersionId(jsonObject.getString("version_id"));
				taskResponse.setApkPath(jsonObject.getString("apk_path"));
				taskResponse.setUpdateFlag(jsonObject.getString("upgrade"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return taskResponse;
	}
}
