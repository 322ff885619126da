/*
 * Calls OpenSubtitles over XML-RPC through one Apache XmlRpcClient bound to the server URL given
 * at construction. login, or restoreToken with a saved token, sets the session token that
 * searchSubtitles and suggestMoviesByTag send first; before either, an empty token is sent. Every
 * request passes through call, which checks the status. List answers go through read, which fills
 * new response objects by reflection from the struct members that their fields' annotations name.
 */
package com.callevex.component.opensub4j.impl;

import com.callevex.component.opensub4j.response.LoginToken;
import com.callevex.component.opensub4j.response.OpenSubtitlesApiSpec;
import com.callevex.component.opensub4j.response.SubtitleInfo;
import com.callevex.data.entity.MovieSuggestion;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OpenSubtitles' XML-RPC API: LogIn, SearchSubtitles and SuggestMovie. Every answer is a struct
 * whose "status" must be "200 OK"; any other status, or a failed call, throws.
 */
public class OpenSubtitlesClientImpl {
    private final XmlRpcClient client = new XmlRpcClient();
    /**
     * Null until login or restoreToken; a failed login leaves the previous token in place, because
     * call throws before the assignment.
     */
    private LoginToken loginToken;

    public OpenSubtitlesClientImpl(URL serverUrl) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(serverUrl);
        client.setConfig(config);
    }

    public void login(String user, String password, String language, String userAgent) throws XmlRpcException {
        Map<?, ?> response = call("LogIn", user, password, language, userAgent);
        LoginToken token = new LoginToken();
        // Only the token member of the answer is kept.
        token.setToken((String) response.get("token"));
        loginToken = token;
    }

    public LoginToken getLoginToken() {
        return loginToken;
    }

    public void restoreToken(LoginToken token) {
        loginToken = token;
    }

    public List<SubtitleInfo> searchSubtitles(String language, String hash, String size, String imdbId,
                                              String query, String season, String episode, String tag)
            throws XmlRpcException, ReflectiveOperationException {
        Map<String, Object> search = new HashMap<>();
        String[] names = {"sublanguageid", "moviehash", "moviebytesize", "imdbid", "query", "season", "episode", "tag"};
        String[] values = {language, hash, size, imdbId, query, season, episode, tag};
        // Only non-empty criteria are sent; for example, language "eng" and query "x" with the
        // rest null give {sublanguageid: eng, query: x}.
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                search.put(names[i], values[i]);
            }
        }
        // The criteria struct goes inside a one-element array after the token, and the rows under
        // data become SubtitleInfo objects.
        return read(call("SearchSubtitles", token(), new Object[]{search}).get("data"), SubtitleInfo.class);
    }

    /**
     * SuggestMovie takes no language; its "data" is a list of {MovieName, MovieYear, ...} structs.
     */
    public List<MovieSuggestion> suggestMoviesByTag(String tag, String language)
            throws XmlRpcException, ReflectiveOperationException {
        // The rows under data become MovieSuggestion objects through the same reader as search
        // results.
        return read(call("SuggestMovie", token(), tag).get("data"), MovieSuggestion.class);
    }

    private String token() {
        return loginToken == null ? "" : loginToken.getToken();
    }

    private Map<?, ?> call(String method, Object... params) throws XmlRpcException {
        Object response = client.execute(method, params);
        // A reply that is not a struct has no status, so it fails the check below with status
        // null.
        Object status = response instanceof Map ? ((Map<?, ?>) response).get("status") : null;
        if (!"200 OK".equals(status)) {
            throw new XmlRpcException(method + " failed: " + status);
        }
        return (Map<?, ?>) response;
    }

    /**
     * Reads each struct of rows (an array, or false when there are none) into a new type,
     * setting every field marked @OpenSubtitlesApiSpec from the member it names.
     */
    private static <T> List<T> read(Object rows, Class<T> type) throws ReflectiveOperationException {
        List<T> list = new ArrayList<>();
        if (!(rows instanceof Object[])) {
            return list;
        }
        for (Object row : (Object[]) rows) {
            // Each row builds a new instance through type's no-argument constructor, which must be
            // accessible.
            T item = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                OpenSubtitlesApiSpec spec = field.getAnnotation(OpenSubtitlesApiSpec.class);
                Object value = spec == null ? null : ((Map<?, ?>) row).get(spec.fieldName());
                if (value != null) {
                    field.setAccessible(true);
                    // Any value, numeric ones included, is stored as its String form, so annotated
                    // fields must be String; fields without the annotation, or whose member is
                    // missing, stay null.
                    field.set(item, String.valueOf(value));
                }
            }
            list.add(item);
        }
        return list;
    }
}
