/*
 * Wraps the VK web API for a messaging client. The constructor registers each remote method name
 * and its parameter names with the inherited putRequest, and stores the returned ids in final
 * fields. Public methods call the inherited getArray, getInt, getLong, getJSONObject or
 * getResponse with one of those ids and positional arguments, turn the JSON into data objects, and
 * convert APIException and JSONException into VkontakteException codes: -1 for network or offline,
 * -2 for bad credentials, -4 for bad format. The session is static and shared by every instance,
 * and MethodFactory adds its token to each request. Login, long polling and photo upload skip the
 * request table and use HTTP directly.
 */
package com.velvevo.vkmessager.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.utils.api.APIException;
import com.velvevo.utils.api.APIWrapper;
import com.velvevo.utils.api.HttpConnector;
import com.velvevo.utils.api.SchemeResponseParser;
import com.velvevo.utils.api.SimpleMethodFactory;
import com.velvevo.vkmessager.api.data.Chat;
import com.velvevo.vkmessager.api.data.Contact;
import com.velvevo.vkmessager.api.data.GEO;
import com.velvevo.vkmessager.api.data.Message;
import com.velvevo.vkmessager.api.data.MessageStruct;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.api.data.Video;
import com.velvevo.vkmessager.api.execute.GetChatMethod;
import com.velvevo.vkmessager.api.execute.GetDialogProfilesMethod;
import com.velvevo.vkmessager.api.execute.GetSearchDialogsMethod;
import com.velvevo.vkmessager.api.execute.GetSearchMessagesMethod;
import com.velvevo.vkmessager.api.execute.GetSearchProfilesMethod;
import com.velvevo.vkmessager.api.utils.PreferenceHelper;
import com.velvevo.vkmessager.service.LongPollResponse;
import com.velvevo.vkmessager.service.LongPollServerInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkontakteAPI
    extends APIWrapper
{

	/**
	 * The parser is built with the key names "response" and "error". Each putRequest call returns
	 * the id later passed to the get* helpers, and the String array lists parameter names in the
	 * order callers must pass positional values. For example, messages.getHistory takes uid,
	 * chat_id, offset and count, so getMessagesHistory passes its four values in that order.
	 */
	public VkontakteAPI(Context context, IConnector connector)
	{
		super(connector, new MethodFactory(), new SchemeResponseParser("response", "error"));
		mContext = context;

		// execute carries a single "code" parameter; several methods send server-side script text
		// through it so one round trip can chain calls.
		METHOD_EXECUTE_ID = putRequest("execute", new String[] { "code" });
		METHOD_GET_FRIENDS_ID = putRequest("friends.get", new String[] { "fields", "order" });
		METHOD_GET_FRIEND_REQUESTS_ID = putRequest("friends.getRequests", null);
		METHOD_GET_PROFILE_INFO_ID = putRequest("users.get", new String[] { "uids", "fields" });

		METHOD_AUTH_CHECK_PHONE_ID = putRequest("auth.checkPhone", new String[] { "phone", "client_id",
		    "client_secret" });
		METHOD_AUTH_SIGNUP_ID = putRequest("auth.signup", new String[] { "phone", "first_name", "last_name",
		    "client_id", "client_secret", "sid", "test_mode", "captcha_sid", "captcha_key" });
		METHOD_AUTH_CONFIRM_ID = putRequest("auth.confirm", new String[] { "phone", "code", "password", "client_id",
		    "client_secret", "test_mode", "captcha_sid", "captcha_key" });

		METHOD_REGISTER_DEVICE_ID = putRequest("account.registerDevice", new String[] { "token", "no_text" });
		METHOD_UNREGISTER_DEVICE_ID = putRequest("account.unregisterDevice", new String[] { "token" });

		METHOD_GET_LONGPOLL_SERVER_ID = putRequest("messages.getLongPollServer", null);
		METHOD_GET_LONGPOLL_HISTORY_ID = putRequest("messages.getLongPollHistory", new String[] { "ts",
		    "max_msg_id" });

		METHOD_GET_CONTACT_ID = putRequest("friends.getByPhones", new String[] { "phones", "fields" });

		METHOD_GET_DIALOGS = putRequest("messages.getDialogs", new String[] { "offset", "count" });
		// messages.getById is registered twice, once with "mid" and once with "mids", so the two
		// getMessagesById overloads can send either parameter name.
		METHOD_GET_MESSAGE = putRequest("messages.getById", new String[] { "mid" });
		METHOD_GET_MESSAGES = putRequest("messages.getById", new String[] { "mids" });
		METHOD_GET_MESSAGES_HISTORY = putRequest("messages.getHistory", new String[] { "uid", "chat_id", "offset",
		    "count" });
		METHOD_GET_UNREAD_MESSAGES = putRequest("messages.get", new String[] { "offset", "count", "out", "filters", "time_offset" });
		METHOD_MARK_AS_READ_MESSAGES = putRequest("messages.markAsRead", new String[] {"mids"});
		METHOD_GET_ONLINE_FRIENDS = putRequest("friends.getOnline", null);

		METHOD_EDIT_CHAT = putRequest("messages.editChat", new String[] { "chat_id", "title" });
		METHOD_REMOVE_CHAT_USER = putRequest("messages.removeChatUser", new String[] { "chat_id", "uid" });
		METHOD_ADD_CHAT_USER = putRequest("messages.addChatUser", new String[] { "chat_id", "uid" });

		METHOD_FRIEND_ADD = putRequest("friends.add", new String[] { "uid" });
		METHOD_FRIEND_DELETE = putRequest("friends.delete", new String[] { "uid" });

		METHOD_GET_VIDEO = putRequest("video.get", new String[] { "videos" });
		METHOD_GET_MESSAGES_UPLOAD_SVR = putRequest("photos.getMessagesUploadServer", null);
		METHOD_SEVA_MESSAGES_PHOTO = putRequest("photos.saveMessagesPhoto", new String[] { "server", "photo", "hash" });
		
		// Registered with no parameter names because sendMessage passes its own key array together
		// with the values on each call.
		METHOD_SEND_MESSAGE = putRequest("messages.send", null);
		
		METHOD_DELETE_MESSAGE = putRequest("messages.delete", new String[] {"mids"});
	}

	/**
	 * Builds request URLs against VkontakteOptions.getApiUrl() and adds the current access token
	 * to every call made through the wrapper.
	 */
	private static class MethodFactory
	    extends SimpleMethodFactory
	{

		public MethodFactory()
		{
			super(VkontakteOptions.getApiUrl());
		}

		@Override
		public MethodRequest getRequestUrl(String methodName, Map<String, String> params, int methodType)
		{
			// The static session is read on each request, so login and logout take effect on the
			// next call without rebuilding the factory. With no session, no token is added and the
			// parameters pass through unchanged.
			if (sSession != null)
			{
				// A method registered with no parameters can arrive here with a null map, so one
				// is created to hold the token.
				if (params == null)
					params = new HashMap<String, String>();
				// The token is put into the caller's map itself, not into a copy.
				params.put("access_token", sSession.mToken);
			}
			return super.getRequestUrl(methodName, params, methodType);
		}
	}

	/**
	 * isLogged first loads any saved session, then initSession(null) clears the static field and
	 * also persists the null through PreferenceHelper.
	 */
	public synchronized void logout()
	{
		if (isLogged())
		{
			initSession(null);
		}
	}

	/**
	 * Loads the stored session from preferences only on the first call while the static field is
	 * null; later calls use the cached session's isAlive result.
	 */
	public synchronized boolean isLogged()
	{
		if (sSession == null)
			initSession(PreferenceHelper.getSession(mContext));
		return sSession.isAlive();
	}

	/**
	 * Long.decode accepts plain decimal such as "12345" and also hex or octal prefixes. Any
	 * failure, whether a bad number or a null id, is reported as VkontakteException code -4.
	 */
	public void setSessionByParams(String access_token, String user_id) throws VkontakteException
	{
		try
		{
			initSession(new Session(access_token, Long.decode(user_id)));
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new VkontakteException("Invalid params data.", -4);
		}
	}

	/**
	 * Single point where the shared session changes: the static field and the stored preference
	 * are always updated together.
	 */
	private void initSession(Session session)
	{
		sSession = session;
		PreferenceHelper.setSession(mContext, sSession);
	}

	/**
	 * Returns 0 when no session is held, so callers comparing ids against it match no real user.
	 */
	public long getUserId()
	{
		return sSession != null ? sSession.mUserId : 0;
	}

	/**
	 * Logs in with username and password through the login URL. The outcome is handled by
	 * parseLoginResponse, which either stores a session or throws.
	 */
	public void login(String username, String password, Captcha captcha) throws VkontakteException
	{
		StringBuffer loginUrl = new StringBuffer(VkontakteOptions.getLoginUrl(username, password));
		// Captcha values are appended only on a retry after a need_captcha reply. The key is
		// URL-encoded with the single-argument URLEncoder.encode, while the sid is appended as is.
		if (captcha != null)
		{
			loginUrl.append("&captcha_sid=" + captcha.getCaptureSID());
			loginUrl.append("&captcha_key=" + URLEncoder.encode(String.valueOf(captcha.getKey())));
		}

		try
		{
			// Requires the connector to be an HttpConnector, because its raw HttpClient is used
			// here instead of the request table.
			HttpClient client = ((HttpConnector) getConnector()).getClient();
			HttpResponse response = client.execute(new HttpGet(loginUrl.toString()));
			int code = response.getStatusLine().getStatusCode();
			// 401 still carries a JSON body with the error description
			if ((code >= 200 && code < 300) || code == HttpStatus.SC_UNAUTHORIZED)
			{
				String strResponse = EntityUtils.toString(response.getEntity(), "UTF8");
				parseLoginResponse(strResponse);
			} else
			{
				// Any other status, for example 500, becomes code -1 with the status in the
				// message. An IOException during the request or body read also maps to -1.
				throw new VkontakteException("Status code = " + code, -1);
			}
		} catch (IOException e)
		{
			throw new VkontakteException("Network error", -1);
		}
	}

	/**
	 * Three outcomes: an access_token stores a new session; an error of need_captcha throws an
	 * exception carrying a Captcha built from the same JSON; any other error throws -2. A body
	 * with neither key, or one that is not JSON, throws -4. A VkontakteException from
	 * setSessionByParams passes through, because only JSONException is caught here.
	 */
	private void parseLoginResponse(String strResponse) throws VkontakteException
	{
		try
		{
			JSONObject response = new JSONObject(strResponse);
			if (response.has("access_token"))
			{
				String token = response.getString("access_token");
				String user_id = response.getString("user_id");
				setSessionByParams(token, user_id);
			} else
			{
				if (response.has("error"))
				{
					String error = response.getString("error");
					if (TextUtils.equals(error, "need_captcha"))
					{
						throw new VkontakteException(new Captcha(response));
					} else
					{
						throw new VkontakteException("Username or password is incorrect", -2);
					}
				} else
				{
					throw new VkontakteException("Unknown login response format", -4);
				}
			}
		} catch (JSONException e)
		{
			throw new VkontakteException("Unknown login response format", -4);
		}
	}

	/**
	 * Calls users.get with the single id and PROFILE_FIELDS, then builds the Profile from element
	 * 0. An empty array makes getJSONObject(0) throw JSONException, which is reported as -4.
	 */
	public Profile getProfile(long user_id) throws VkontakteException
	{
		try
		{

			JSONArray jArr = getArray(METHOD_GET_PROFILE_INFO_ID, Long.valueOf(user_id),
			    PROFILE_FIELDS);
			return new Profile(jArr.getJSONObject(0));
		} catch (JSONException e)
		{
			throw new VkontakteException("Bad friend request format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		} catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	/**
	 * Sends PROFILE_FIELDS as fields and "hints" as order, and turns every array element into a
	 * Profile.
	 */
	public List<Profile> getFriends() throws VkontakteException
	{
		try
		{
			return parseProfileData(getArray(METHOD_GET_FRIENDS_ID,
			    new String[]
			    {
				        PROFILE_FIELDS,
				        "hints"
			        }));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		} catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}
	
	public Long[] getOnlineFriends() throws VkontakteException
	{
		try
        {
	        // The empty array supplies no parameter values. Each element is read as a long, so a
	        // reply of [5,7] yields {5L, 7L}, and a non-numeric element gives -4.
	        JSONArray array = getArray(METHOD_GET_ONLINE_FRIENDS, new String[0]);
	        Long[] online = new Long[array.length()];
	        for(int i = 0; i < online.length; i++) 
	        {
	        	online[i] = array.getLong(i);
	        }
	        return online;
        }
        catch (JSONException e)
        {
	       	throw new VkontakteException("Unknown online friends format", -4);
        } 
        catch (APIException e)
        {
	        throw new VkontakteException(e);
        }
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	public MessageStruct getDialogs(int offset, int count) throws VkontakteException
	{
		try
		{
			// Dialog messages are parsed with default message type 1 and source id 0.
			return parseMessageData(getArray(METHOD_GET_DIALOGS, offset, count), 0L, 1);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	/**
	 * Takes two round trips: first the ids of incoming requests, then users.get for those ids. A
	 * null or empty id array skips the second call and the method returns null rather than an
	 * empty list.
	 */
	public List<Profile> getRequests() throws VkontakteException
	{
		try
		{
			JSONArray reqArray = getArray(METHOD_GET_FRIEND_REQUESTS_ID, new String[0]);
			if (reqArray != null && reqArray.length() != 0)
			{
				StringBuffer uids = new StringBuffer();
				for (int i = 0; i < reqArray.length(); i++)
				{
					// Each id is followed by a comma: ids 10 and 20 give "10,20,", and
					// deleteCharAt then trims that to "10,20".
					uids.append(reqArray.getLong(i)).append(',');
				}
				uids.deleteCharAt(uids.length() - 1);

				JSONArray jArr = getArray(METHOD_GET_PROFILE_INFO_ID, new String[]
				    {
				        uids.toString(), PROFILE_FIELDS
				    });
				return parseProfileData(jArr);
			}

		} catch (APIException e)
		{
			throw new VkontakteException(e);
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new VkontakteException("Bad friend request format", -4);
		}
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
		return null;
	}

	/**
	 * Same result as getRequests in a single execute call, where the script feeds the request ids
	 * straight into users.get. JSON errors inside parseProfileData surface as -4.
	 */
	public List<Profile> getRequests2() throws VkontakteException
	{
		try
		{
			return parseProfileData(getArray(METHOD_EXECUTE_ID,
			    new String[]
			    {
				    "return API.users.get({\"uids\":API.friends.getRequests(),\"fields\":\"" + PROFILE_FIELDS + "\"});"
			    }));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	/**
	 * Returns the integer result of friends.add for that user id; deleteFriend below does the same
	 * with friends.delete.
	 */
	public int addFriend(long user_id) throws VkontakteException
	{
		try
		{
			return getInt(METHOD_FRIEND_ADD, Long.valueOf(user_id));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	public int deleteFriend(long user_id) throws VkontakteException
	{
		try
		{
			return getInt(METHOD_FRIEND_DELETE, Long.valueOf(user_id));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	/**
	 * The script collects the uid of each suggestion with @.uid and loads those profiles with
	 * PROFILE_FIELDS in the same call.
	 */
	public List<Profile> getSuggestion() throws VkontakteException
	{
		try
		{
			return parseProfileData(getArray(METHOD_EXECUTE_ID,
			    new String[]
			    {
				    "return API.users.get({\"uids\":API.friends.getSuggestions()@.uid,\"fields\":\"" + PROFILE_FIELDS
				            + "\"});"
			    }));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	public List<Profile> getSearchProfiles(String str, int offset, int count) throws VkontakteException
	{
		try
		{
			JSONArray array = getArray(METHOD_EXECUTE_ID,
			    new String[]
			    {
				    GetSearchProfilesMethod.getCode(str, offset, count)
			    });
			List<Profile> profileList = new LinkedList<Profile>();
			// The loop starts at 1, so element 0 of the reply is never turned into a Profile.
			for (int i = 1; i < array.length(); i++)
			{
				profileList.add(new Profile(array.getJSONObject(i)));
			}
			return profileList;

		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new VkontakteException("Bad profile format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	/**
	 * Converts every array element into a Profile, so an empty array gives an empty list. Any
	 * element that is not an object fails the whole list with -4.
	 */
	private List<Profile> parseProfileData(JSONArray jArr) throws VkontakteException
	{
		try
		{
			List<Profile> profileList = new LinkedList<Profile>();
			for (int i = 0; i < jArr.length(); i++)
			{
				profileList.add(new Profile(jArr.getJSONObject(i)));
			}
			return profileList;
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new VkontakteException("Bad profile format", -4);
		}
	}

	public List<Contact> getContacts(String phones) throws VkontakteException
	{
		try
		{
			// The phones string is sent unchanged as the phones parameter, and CONTACT_FIELDS
			// limits the returned fields.
			JSONArray jArr = getArray(METHOD_GET_CONTACT_ID, new String[]
			    {
			        phones, CONTACT_FIELDS
			    });
			List<Contact> profileList = new LinkedList<Contact>();
			for (int i = 0; i < jArr.length(); i++)
				profileList.add(new Contact(jArr.getJSONObject(i)));
			return profileList;
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new VkontakteException("Bad contact request format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
		catch (NullPointerException e)
		{
			throw new VkontakteException("Offline mode", -1);
		}
	}

	/**
	 * Element 0 must be the total count; the rest are messages built with defaultMsgType and
	 * source_id. For example, [42, {..}, {..}] gives total 42 and two messages. With only the
	 * count present, the message list stays null rather than empty.
	 */
	private MessageStruct parseMessageData(JSONArray jArr, long source_id, int defaultMsgType)
	    throws VkontakteException
	{
		try
		{
			int totalCount = jArr.getInt(0);
			List<Message> messageList = null;
			if (jArr.length() > 1)
			{
				messageList = new LinkedList<Message>();
				for (int i = 1; i < jArr.length(); i++)
					messageList.add(new Message(jArr.getJSONObject(i), defaultMsgType, source_id));
			}
			return new MessageStruct(messageList, totalCount);
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new VkontakteException("Bad Message format", -4);
		}
	}

	/**
	 * The numeric result is discarded; only whether the call succeeds matters. On success the
	 * method returns normally.
	 */
	public void checkPhone(String phone) throws VkontakteException
	{
		try
		{
			getLong(METHOD_AUTH_CHECK_PHONE_ID, new String[]
			    {
			        phone, ClientID, ClientSecret
			    });
		} catch (APIException e)
		{
			// For TYPE_ERROR the error data is the server's JSON, and its error_code becomes the
			// exception code.
			if (e.getType() == APIException.TYPE_ERROR)
			{
				JSONObject jsonObject = (JSONObject) e.getData();
				try
				{
					int errorCode = jsonObject.getInt("error_code");
					throw new VkontakteException("CheckPhone api error", errorCode);
				} catch (JSONException e1)
				{
					e1.printStackTrace();
					throw new VkontakteException("Unknown checkPhone error response format", -4);
				}
			} else
			{
				throw new VkontakteException(e);
			}
		}
	}

	/**
	 * Captcha values are added only when a captcha with a non-empty key is given. Arguments follow
	 * the registered order phone, first_name, last_name, client_id, client_secret, sid, test_mode,
	 * captcha_sid, captcha_key. Returns the "sid" field of the reply.
	 */
	public String authSignup(String phone, String firstName, String lastName, String sid, Captcha captcha,
	    int testMode) throws VkontakteException
	{
		try
		{
			JSONObject jData;
			if (captcha != null && !TextUtils.isEmpty(captcha.getKey()))
			{
				jData = getJSONObject(METHOD_AUTH_SIGNUP_ID, phone, firstName, lastName, ClientID, ClientSecret, sid,
				    testMode, captcha.getCaptureSID(), captcha.getKey());
			} else
			{
				jData = getJSONObject(METHOD_AUTH_SIGNUP_ID, phone, firstName, lastName, ClientID, ClientSecret, sid,
				    testMode);
			}
			return jData.getString("sid");
		} catch (JSONException e)
		{
			throw new VkontakteException("Bad signup response format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	/**
	 * Mirrors authSignup with the confirm parameters and returns the "uid" field of the reply as
	 * the new user's id.
	 */
	public long authConfirm(String phone, String code, String password, Captcha captcha, int testMode)
	    throws VkontakteException
	{
		try
		{
			JSONObject jData;
			if (captcha != null && !TextUtils.isEmpty(captcha.getKey()))
			{
				jData = getJSONObject(METHOD_AUTH_CONFIRM_ID, phone, code, password, ClientID, ClientSecret, testMode, captcha.getCaptureSID(), captcha.getKey());
			} else
			{
				jData = getJSONObject(METHOD_AUTH_CONFIRM_ID, phone, code, password, ClientID, ClientSecret,
				    testMode);
			}
			return jData.getLong("uid");
		} catch (JSONException e)
		{
			throw new VkontakteException("Bad confirm response format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	/**
	 * Reads messages with out "0", filters "1" and time_offset 0, and parses them with default
	 * message type 3. Unlike the friend methods, a NullPointerException is not converted here.
	 */
	public MessageStruct getUndreadMsg(int offset, int count) throws VkontakteException
	{
		try
		{
			JSONArray jArr = getArray(METHOD_GET_UNREAD_MESSAGES, offset, count, "0", "1", 0); // 0-получить только входящие тут
			return parseMessageData(jArr, 0L, 3);
		} catch (APIException e)
		{
			e.printStackTrace();
			throw new VkontakteException(e);
		}
    }

	/**
	 * The execute script returns a four-element array: element 0 is the messages array, element 1
	 * a count, element 2 profiles and element 3 friend-status objects. Profiles and statuses are
	 * matched by index, so a shorter status array throws JSONException and gives -4.
	 */
	public MessageStruct getDialogProfiles(int offset, int count) throws VkontakteException
	{
		try
		{
			JSONArray jArr = getArray(METHOD_EXECUTE_ID, new String[]
			    {
				    GetDialogProfilesMethod.getCode(offset, count)
			    });

			MessageStruct msgStruct = parseMessageData(jArr.getJSONArray(0), 0L, 1);
			// Profiles are attached only when the count is positive. The current user's own
			// profile is dropped, and an empty result leaves the struct's profiles unset.
			if (jArr.getInt(1) > 0)
			{
				List<Profile> profileList = new LinkedList<Profile>();
				JSONArray arrayProfiles = jArr.getJSONArray(2);
				JSONArray arrayFriendStatus = jArr.getJSONArray(3);
				long myId = getUserId();
				for (int i = 0; i < arrayProfiles.length(); i++)
				{
					int friendStatus = arrayFriendStatus.getJSONObject(i).getInt("friend_status");
					Profile profile = new Profile(arrayProfiles.getJSONObject(i), friendStatus);
					if (profile.getId() != myId)
						profileList.add(profile);
				}
				if (profileList.size() > 0)
					msgStruct.setProfiles(profileList);
			}

			return msgStruct;

		} catch (JSONException e)
		{
			throw new VkontakteException("Bad dialogs response format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	/**
	 * Builds a mixed list: objects typed "profile" become Profile, objects typed "chat" become
	 * Chat with no member list, and any other type is dropped. Order follows the reply.
	 */
	public LinkedList<Object> getSearchDialogs(String str) throws VkontakteException
	{
		try
		{
			JSONArray array = getArray(METHOD_EXECUTE_ID,
			    new String[]
			    {
				    GetSearchDialogsMethod.getCode(str)
			    });
			LinkedList<Object> dialogsList = new LinkedList<Object>();
			JSONObject jsonObj;
			for (int i = 0; i < array.length(); i++)
			{
				jsonObj = array.getJSONObject(i);
				Object profile = null;
				String typeObj = jsonObj.getString("type");
				if (TextUtils.equals(typeObj, "profile"))
				{
					profile = new Profile(jsonObj);
				} else if (TextUtils.equals(typeObj, "chat"))
				{
					profile = new Chat(jsonObj, null);
				}
				if (profile != null)
					dialogsList.add(profile);
			}
			return dialogsList;

		} catch (JSONException e)
		{
			throw new VkontakteException("Bad Search Dialogs response format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	/**
	 * Uses the same four-element reply layout and profile filtering as getDialogProfiles, but
	 * parses messages with default type 3.
	 */
	public MessageStruct getSearchMessages(String str, int offset, int count) throws VkontakteException
	{
		try
		{
			JSONArray jArr = getArray(METHOD_EXECUTE_ID,
			    new String[]
			    {
				    GetSearchMessagesMethod.getCode(str, offset, count)
			    });

			MessageStruct msgStruct = parseMessageData(jArr.getJSONArray(0), 0L, 3);
			if (jArr.getInt(1) > 0)
			{
				List<Profile> profileList = new LinkedList<Profile>();
				JSONArray arrayProfiles = jArr.getJSONArray(2);
				JSONArray arrayFriendStatus = jArr.getJSONArray(3);
				long myId = getUserId();
				for (int i = 0; i < arrayProfiles.length(); i++)
				{
					int friendStatus = arrayFriendStatus.getJSONObject(i).getInt("friend_status");
					Profile profile = new Profile(arrayProfiles.getJSONObject(i), friendStatus);
					if (profile.getId() != myId)
						profileList.add(profile);
				}
				if (profileList.size() > 0)
					msgStruct.setProfiles(profileList);
			}

			return msgStruct;

		} catch (JSONException e)
		{
			throw new VkontakteException("Bad Search Dialogs response format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public Video getVideo(String videoId) throws VkontakteException
	{
		try
		{
			JSONArray jArray = getArray(METHOD_GET_VIDEO, new String[]
			    {
				    videoId
			    });
			// Element 1 holds the video object, and element 0 is not read. The same JSON is given
			// to the constructor and then to parseVideo.
			JSONObject jObj = jArray.getJSONObject(1);
			Video retVideo = new Video(jObj);
			retVideo.parseVideo(jObj);
			return retVideo;
		} catch (JSONException e)
		{
			throw new VkontakteException("Bad video response format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public Chat getChat(long chat_id) throws VkontakteException
	{
		try
		{
			// The script's reply is an object whose "chat" entry builds the Chat and whose
			// "chat_users" array supplies its member profiles.
			JSONObject responce = getJSONObject(METHOD_EXECUTE_ID, new String[]
			    {
			        GetChatMethod.getCode(chat_id)
			    });
			return new Chat(responce.getJSONObject("chat"), parseProfileData(responce.getJSONArray("chat_users")));
		} catch (JSONException e)
		{
			throw new VkontakteException("Bad chat response format", -4);
		} catch (APIException e)
		{
			e.printStackTrace();
			throw new VkontakteException(e);
		}
	}

	public void editChat(Chat chat) throws VkontakteException
	{
		try
		{
			// The long result of messages.editChat is discarded; only chat id and title are sent.
			// The two member methods below work the same way with chat_id and uid.
			getLong(METHOD_EDIT_CHAT, Long.valueOf(chat.getChatId()), chat.getTitle());
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public void removeChatUser(long chat_id, long user_id) throws VkontakteException
	{
		try
		{
			getLong(METHOD_REMOVE_CHAT_USER, Long.valueOf(chat_id), Long.valueOf(user_id));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public void addChatUser(long chat_id, long user_id) throws VkontakteException
	{
		try
		{
			getLong(METHOD_ADD_CHAT_USER, Long.valueOf(chat_id), Long.valueOf(user_id));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public MessageStruct getMessagesById(long mid, int msgType) throws VkontakteException
	{
		try
		{
			// A single id goes out as "mid". The overload below sends a prepared string as "mids".
			// Both parse with source id 0 and the caller's msgType.
			JSONArray jArray = getArray(METHOD_GET_MESSAGE, mid);
			return parseMessageData(jArray, 0L, msgType);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public MessageStruct getMessagesById(String mids, int msgType) throws VkontakteException
	{
		try
		{
			JSONArray jArray = getArray(METHOD_GET_MESSAGES, new String[]
			    {
				    mids
			    });
			return parseMessageData(jArray, 0L, msgType);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	/**
	 * Sends the source id as uid when msgType is 3 and as chat_id when it is 4, leaving the other
	 * at 0. For example, msgType 4 with sourceId 77 sends uid 0 and chat_id 77. Any other msgType
	 * sends both as 0. The parsed messages keep sourceId as their source.
	 */
	public MessageStruct getMessagesHistory(int msgType, long sourceId, int offset, int count)
	    throws VkontakteException
	{
		long uid = 0;
		long chat_id = 0;
		if (msgType == 3)
			uid = sourceId;
		else if (msgType == 4)
			chat_id = sourceId;
		try
		{
			JSONArray jArray = getArray(METHOD_GET_MESSAGES_HISTORY, uid, chat_id, offset, count);
			return parseMessageData(jArray, sourceId, msgType);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public void markAsReadMessages(String message_ids) throws VkontakteException
	{
		try
		{
			// The string is passed as the single mids value, and the reply is ignored.
			getResponse(METHOD_MARK_AS_READ_MESSAGES, message_ids);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
    }

	public long registerDevice(String token, int noText) throws VkontakteException
	{
		try
		{
			// Sends token and no_text in registered order and returns the long result.
			// unregisterDevice below sends only the token.
			return getLong(METHOD_REGISTER_DEVICE_ID, token, noText);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public long unregisterDevice(String token) throws VkontakteException
	{
		try
		{
			return getLong(METHOD_UNREGISTER_DEVICE_ID, new String[]
			    {
				    token
			    });
		} catch (APIException e)
		{
			Log.e(TAG, "unregisterDevice " + ((JSONObject) e.getData()).toString());
			throw new VkontakteException(e);
		}
	}

	public LongPollServerInfo getLongPollServer() throws VkontakteException
	{
		try
		{
			// Calls with no parameter values. LongPollServerInfo is built from the returned
			// object, and any missing field surfaces as -4.
			return new LongPollServerInfo(getJSONObject(METHOD_GET_LONGPOLL_SERVER_ID, new String[] {}));
		} catch (JSONException e)
		{
			throw new VkontakteException("Bad longpoll server format", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	public LongPollResponse getLongPollHistory(long ts, long maxMsgId) throws VkontakteException
	{
		try
		{
			// TYPE_HISTORY marks a reply from getLongPollHistory; pollServer builds its replies
			// with TYPE_POLL.
			return new LongPollResponse(LongPollResponse.TYPE_HISTORY, getJSONObject(METHOD_GET_LONGPOLL_HISTORY_ID,
			    ts, maxMsgId));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new VkontakteException("PollServer format error", -4);
		}
	}

	public LongPollResponse pollServer(LongPollServerInfo serverInfo) throws VkontakteException
	{
		if (serverInfo == null)
			return null;
		try
		{
			StringBuffer path = new StringBuffer("https://");
			path.append(serverInfo.getServer());
			path.append("?act=a_check");
			path.append("&key=").append(serverInfo.getKey());
			path.append("&ts=").append(serverInfo.getLastTs());
			path.append("&wait=").append(25);
			path.append("&mode=").append(2);
			String strResponse = ((HttpConnector) getConnector()).loadTextByUrl(path.toString());
			System.out.println(strResponse);
			JSONObject response = new JSONObject(strResponse);
			// A failed value of 2 is turned into code 9999 so callers can tell it apart. Any other
			// failed value is returned as a normal TYPE_POLL response for the caller to inspect.
			if (response.has("failed"))
			{
				int value = response.getInt("failed");
				if (value == 2)
				{
					throw new VkontakteException("PollServer format error", 9999);
				}
			}
			return new LongPollResponse(LongPollResponse.TYPE_POLL, response);
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new VkontakteException("PollServer format error", -4);
		} catch (IOException e)
		{
			throw new VkontakteException("Network error", -1);
		}
	}

	/**
	 * Three steps: ask photos.getMessagesUploadServer for an upload_url, POST the stream there as
	 * a single JPEG, then pass the returned server, photo and hash to photos.saveMessagesPhoto.
	 * Returns the id field of the first saved photo.
	 */
	public String uploadMessagePhoto(Uri uri) throws VkontakteException
	{
		InputStream mediasStream = null;
		try
		{
			JSONObject jData = getJSONObject(METHOD_GET_MESSAGES_UPLOAD_SVR, new String[] {});
			mediasStream = mContext.getContentResolver().openInputStream(uri);

			// The stream is sent as a single photo under the form name "photo", with a JPEG file
			// name and type.
			jData = uploadPhoto(jData.getString("upload_url"), mediasStream, true, false);

			JSONArray json = getArray(METHOD_SEVA_MESSAGES_PHOTO, new String[] { jData.getString("server"), jData.getString("photo"), jData.getString("hash") });
			
			System.out.println(">>>>>>>>> " + json.toString());

			return ((JSONObject)json.get(0)).getString("id");
			
		} catch (JSONException e)
		{
			Log.e(TAG, e.toString());
			throw new VkontakteException("Bad comments format", -4);
		} catch (FileNotFoundException e)
		{
			throw new VkontakteException("Invalid media file", -4);
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		} finally
		{
			// Close errors are swallowed, including the case where the stream was never opened
			// because the first call failed.
			try
			{
				mediasStream.close();
			} catch (Exception e)
			{

			}
		}
	}

	/**
	 * keys and params grow side by side, so index i of each always forms one name/value pair. Type
	 * 1 or 3 targets "uid" and any other type targets "chat_id". Optional pairs are added only
	 * when present: for example, type 4, source 9 and message "hi" give keys [chat_id, message]
	 * and values ["9", "hi"].
	 */
	public void sendMessage(int msgType, long source_id, String message, String forward_messages,
	    String attachments, GEO geo, Captcha captcha) throws VkontakteException
	{
		try
		{
			Vector<String> keys = new Vector<String>(7);
			Vector<String> params = new Vector<String>(7);

			if (msgType == 1 || msgType == 3)
				keys.add("uid");
			else
				keys.add("chat_id");
			params.add(Long.toString(source_id));

			if (!TextUtils.isEmpty(message))
			{
				keys.add("message");
				params.add(message);
			}
			if (!TextUtils.isEmpty(forward_messages))
			{
				keys.add("forward_messages");
				params.add(forward_messages);
			}
			if (!TextUtils.isEmpty(attachments))
			{
				keys.add("attachment");
				params.add(attachments);
			}
			if (geo != null)
			{
				// Latitude and longitude are added as two keys and then two values, in the same
				// order, so the pairs stay aligned.
				keys.add("lat");
				keys.add("long");
				params.add(Double.toString(geo.mLatitude));
				params.add(Double.toString(geo.mLongitude));
			}
			if (captcha != null)
			{
				keys.add("captcha_sid");
				keys.add("captcha_key");
				params.add(Long.toString(captcha.getCaptureSID()));
				params.add(captcha.getKey());
			}

			// Both arrays are sized by keys.size(), which is correct because every add to keys is
			// matched by an add to params.
			getResponse(METHOD_SEND_MESSAGE, keys.toArray(new String[keys.size()]), params.toArray(new String[keys.size()]));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}
	
	public void repostMessage(int msgType, long source_id, String messages) throws VkontakteException
	{
		try
		{
			Vector<String> keys = new Vector<String>(7);
			Vector<String> params = new Vector<String>(7);

			getResponse(METHOD_SEND_MESSAGE, keys.toArray(new String[keys.size()]), params.toArray(new String[keys.size()]));
		} catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}
	
	public void deleteMessage(String messages) throws VkontakteException
	{
		try
		{
			// The string is sent as the single mids value, and the reply object is discarded.
			getJSONObject(METHOD_DELETE_MESSAGE, new String[]{messages});
		}
		catch (APIException e)
		{
			throw new VkontakteException(e);
		}
	}

	/**
	 * Writes a multipart/form-data POST by hand and returns the server's JSON reply. single_photo
	 * chooses the part name "photo" instead of "file1". When it is false, four empty parts file2
	 * to file5 follow. is_png switches the file name and type from JPEG to PNG.
	 */
	private JSONObject uploadPhoto(String uri, InputStream mediasStream, boolean single_photo, boolean is_png)
	    throws VkontakteException
	{
		DataOutputStream dos = null;
		InputStream is = null;
		try
		{
			String lineEnd = "\r\n";
			String twoHyphens = "--";

			// The boundary value already starts with "--", and each delimiter line adds twoHyphens
			// in front, so delimiter lines begin with four hyphens. The header declares the
			// boundary including its own leading "--".
			String lBoundary = "--" + Math.random();
			URL urlObj = new URL(uri);
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + lBoundary);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.connect();
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + lBoundary + lineEnd);

			String file_name = "image.jpg";
			String mime = "image/jpg";
			if (is_png)
			{
				file_name = "image.png";
				mime = "image/png";
			}
			if (single_photo)
			{
				dos.writeBytes("Content-Disposition: form-data; name=\"photo\"; filename=\"" + file_name + "\"" + lineEnd);
			} else
			{
				dos.writeBytes("Content-Disposition: form-data; name=\"file1\"; filename=\"" + file_name + "\"" + lineEnd);
			}
			dos.writeBytes("Content-Type: " + mime + lineEnd + lineEnd);

			byte[] buf = new byte[1024];
			while (true)
			{
				// Copies the stream in 1024-byte chunks until read returns -1.
				int res = mediasStream.read(buf);
				if (res == -1)
				{
					break;
				}
				dos.write(buf, 0, res);
			}

			if (!single_photo)
			{
				dos.writeBytes(lineEnd + twoHyphens + lBoundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"file2\"; filename=\"\"" + lineEnd);
				dos.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);

				dos.writeBytes(lineEnd + twoHyphens + lBoundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"file3\"; filename=\"\"" + lineEnd);
				dos.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);

				dos.writeBytes(lineEnd + twoHyphens + lBoundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"file4\"; filename=\"\"" + lineEnd);
				dos.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);

				dos.writeBytes(lineEnd + twoHyphens + lBoundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"file5\"; filename=\"\"" + lineEnd);
				dos.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);
			}

			// The closing delimiter ends with an extra "--", which marks the end of the multipart
			// body.
			dos.writeBytes(lineEnd + twoHyphens + lBoundary + twoHyphens + lineEnd);
			dos.flush();
			int serverResponseCode = conn.getResponseCode();
			if (serverResponseCode != HttpURLConnection.HTTP_OK)
			{
				// This VkontakteException is not caught by the handlers below, so it leaves the
				// method with code 100 after the finally block runs.
				throw new VkontakteException("Imposible to upload photo", 100);
			}
			is = conn.getInputStream();

			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			// The whole reply is read into memory as UTF-8 text before parsing. Malformed JSON
			// maps to -4, I/O failure to -1 and running out of memory to -7.
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
			int n;
			while ((n = reader.read(buffer)) != -1)
			{
				writer.write(buffer, 0, n);
			}
			return new JSONObject(writer.toString());
		} catch (JSONException e)
		{
			throw new VkontakteException(e.toString(), -4);
		} catch (IOException e)
		{
			e.printStackTrace();
			throw new VkontakteException(e.toString(), -1);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			throw new VkontakteException(e.toString(), -7);
		}
		finally
		{
			// Each stream is closed on its own, and any exception, including a null stream that
			// was never opened, is ignored so the real error is not hidden.
			try
			{
				dos.close();
			} catch (Exception e)
			{

			}
			try
			{
				is.close();
			} catch (Exception e)
			{

			}
		}
	}

	/**
	 * Log tag for the Log.e calls in unregisterDevice and uploadMessagePhoto.
	 */
	private static final String TAG = "VkontakteAPI";
	// Fields data
	public static final String PROFILE_FIELDS = "uid,first_name,last_name,contacts,photo_rec,photo_medium_rec,online,last_seen,sex";
	/**
	 * CONTACT_FIELDS is a smaller field list than PROFILE_FIELDS, without contacts, online,
	 * last_seen and sex. getContacts uses it for phone lookups.
	 */
	public static final String CONTACT_FIELDS = "uid,first_name,last_name,photo_rec,photo_medium_rec";

	// Client data
	private static final String ClientID = "YOUR_CLIENT_ID";
	/**
	 * Sent with auth.checkPhone, auth.signup and auth.confirm as the client_id and client_secret
	 * values.
	 */
	private static final String ClientSecret = "YOUR_CLIENT_SECRET";

	/**
	 * ------------- Request execute ---------------
	 */
	private final int METHOD_EXECUTE_ID;

	/**
	 * ------------- Performer request ids ---------------
	 */
	private final int METHOD_GET_FRIENDS_ID;
	private final int METHOD_GET_FRIEND_REQUESTS_ID;
	private final int METHOD_GET_PROFILE_INFO_ID;
	private final int METHOD_AUTH_CHECK_PHONE_ID;
	private final int METHOD_AUTH_SIGNUP_ID;
	private final int METHOD_AUTH_CONFIRM_ID;
	private final int METHOD_REGISTER_DEVICE_ID;
	private final int METHOD_UNREGISTER_DEVICE_ID;
	private final int METHOD_GET_LONGPOLL_SERVER_ID;
	private final int METHOD_GET_LONGPOLL_HISTORY_ID;
	private final int METHOD_GET_CONTACT_ID;
	private final int METHOD_GET_DIALOGS;
	private final int METHOD_GET_MESSAGE;
	private final int METHOD_GET_MESSAGES;
	private final int METHOD_GET_MESSAGES_HISTORY;
	private final int METHOD_GET_UNREAD_MESSAGES;
	private final int METHOD_MARK_AS_READ_MESSAGES;
	private final int METHOD_GET_ONLINE_FRIENDS;
	private final int METHOD_EDIT_CHAT;
	private final int METHOD_REMOVE_CHAT_USER;
	private final int METHOD_ADD_CHAT_USER;
	private final int METHOD_FRIEND_ADD;
	private final int METHOD_FRIEND_DELETE;
	private final int METHOD_GET_VIDEO;
	private final int METHOD_GET_MESSAGES_UPLOAD_SVR;
	private final int METHOD_SEVA_MESSAGES_PHOTO;
	private final int METHOD_SEND_MESSAGE;
	private final int METHOD_DELETE_MESSAGE;

	/**
	 * Used to read and write the stored session through PreferenceHelper and to open upload
	 * streams through the content resolver.
	 */
	private Context mContext;

	/**
	 * ------------- static information ---------------
	 */
	private static Session sSession;
}
