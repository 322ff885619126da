/*
 * Runs an Opensubtitles search flow inside one dialog that switches between three panels: login,
 * search and a result list. A stored token and credentials trigger an automatic login. A
 * successful login saves them and opens the search panel, whose searches and debounced title
 * suggestions run on an IO thread through the shared client and report back on the main thread.
 * Picking a result downloads it through SubtitleManager and passes the saved file path to the
 * listener given to show. All pending Rx work and the suggestion debounce are torn down in onStop.
 */
package com.callevex.ui.dialog.subtitles;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.mad.video.R;
import com.callevex.adapter.SubtitlesAutoSuggestAdapter;
import com.callevex.component.opensub4j.impl.OpenSubtitlesClientImpl;
import com.callevex.component.opensub4j.response.LoginToken;
import com.callevex.component.opensub4j.response.SubtitleInfo;
import com.callevex.data.entity.MovieSuggestion;
import com.callevex.data.subtitles.SubtitleManager;
import com.callevex.ui.activity.WebviewActivity;
import com.callevex.ui.dialog.BaseRevealAnimatedDialog;
import com.callevex.util.IoUtilsKt;
import com.callevex.util.UiUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.Settings;

public class SubtitleOpensubtitlesDialog extends BaseRevealAnimatedDialog {
    /**
     * Our opensubtitle client
     * Is null if its creation failed
     */
    private OpenSubtitlesClientImpl client;

    /**
     * Created together with the text watcher, so it exists only after setupSearchPanel has run.
     */
    private SubtitlesAutoSuggestAdapter suggestAdapter;
    /**
     * Set by show; package-private so RecentSubtitleListener can forward to it. Every use checks
     * for null.
     */
    SubtitleMainDialog.SubtitleListener listener;

    private EditText yearInput;
    private EditText episodeInput;
    private EditText seasonInput;
    private AppCompatAutoCompleteTextView searchInput;

    /**
     * Package-private so RecentSubtitleListener can hide it once the recent list is cleared.
     */
    View previouslyDownloaded;
    /**
     * Holds every running login, search and suggestion subscription; nulled in onStop and
     * recreated on demand by getDisposables.
     */
    private CompositeDisposable disposables;
    private Settings settings;
    /**
     * Carries the suggestion debounce message 100 and the download callbacks; created in
     * setupSearchPanel on the main thread.
     */
    private Handler handler;
    /**
     * Doubles as the flag that the search input's suggestion wiring is in place; setupSearchPanel
     * installs it only while it is null.
     */
    private TextWatcher suggestWatcher;
    private SubtitleManager subtitleManager;
    private Activity activity;

    public SubtitleOpensubtitlesDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        settings = new Settings(activity.getApplicationContext());
        subtitleManager = new SubtitleManager();
    }

    @Override
    protected RevealStartDirection getAnimationDirection() {
        return RevealStartDirection.BOTTOM_LEFT;
    }

    @Override
    public void onBackPressed() {
        setOnDismissListener(null);
        super.onBackPressed();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode keeps the input fields visible above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        previouslyDownloaded = findViewById(R.id.previously_downloaded);
        searchInput = findViewById(R.id.searchView);
        seasonInput = findViewById(R.id.season);
        episodeInput = findViewById(R.id.episode);
        yearInput = findViewById(R.id.year);


        findViewById(R.id.cancel)
                .setOnClickListener((v) -> {
                    UiUtils.hideKeyboard(getContext(), searchInput);
                    dismiss();
                });

        previouslyDownloaded
                .setOnClickListener((v) -> {
                    SubtitleRecentDialog recentDialog = new SubtitleRecentDialog(activity);
                    recentDialog.setSubtitleListener(new RecentSubtitleListener(this));
                    recentDialog.show();
                });

        // The button only appears when SubtitleManager already holds at least one downloaded
        // subtitle.
        previouslyDownloaded
                .setVisibility(subtitleManager.getDownloadedSubtitles(getContext()).size() > 0
                        ? View.VISIBLE : View.GONE);

        findViewById(R.id.new_search)
                .setOnClickListener(v -> {
                    // Returns from the result list to the search panel, keeping the entered
                    // fields.
                    setupSearchPanel();
                });

        String token = settings.getOpenSubtitleToken();

        // If the URL or the restore throws, the failure is only logged; a null client then makes
        // login and search throw inside their observables, which routes them to their error
        // toasts.
        try {
            client = new OpenSubtitlesClientImpl(
                    new URL(settings.getOpenSubtitlesUrl()));
            LoginToken lt = new LoginToken();
            lt.setToken(token);
            client.restoreToken(lt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a stored token this logs in again automatically; otherwise the login form waits for
        // input.
        showLogin(token);

        // Any dismiss, including after a download or via cancel, reports onDismiss; onBackPressed
        // clears this first to avoid a double report.
        setOnDismissListener((dialog) -> {
            if (this.listener != null) {
                this.listener.onDismiss();
            }
        });
    }


    @Override
    protected void onStop() {
        // Disposing cancels in-flight login, search and suggestion work so their callbacks do not
        // reach the closed dialog's views.
        super.onStop();
        if (disposables != null) {
            disposables.dispose();
            // Nulled because a disposed CompositeDisposable disposes anything added later;
            // getDisposables builds a fresh one.
            disposables = null;
        }
        if (handler != null) {
            handler.removeMessages(100);
        }
        if (suggestWatcher != null) {
            // Nulling the watcher lets setupSearchPanel reinstall the suggestion wiring if the
            // dialog is shown again.
            searchInput.removeTextChangedListener(suggestWatcher);
            suggestWatcher = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subtitle_opensubtitles;
    }


    /**
     * Stores the listener before showing; a plain show() leaves whatever listener was set before,
     * initially null.
     */
    public void show(SubtitleMainDialog.SubtitleListener listener) {
        this.listener = listener;
        super.show();
    }

    private void showSubtitleList(List<SubtitleInfo> data) {
        findViewById(R.id.sublist_container)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.login_container)
                .setVisibility(View.GONE);
        findViewById(R.id.search_container)
                .setVisibility(View.GONE);
        findViewById(R.id.sign_up)
                .setVisibility(View.GONE);
        findViewById(R.id.cancel)
                .setVisibility(View.GONE);

        // Names are built in the same order as data, so a clicked list position indexes straight
        // back into data.
        String[] opts = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            opts[i] = data.get(i).getFileName();
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.item_opensub_list, com.kiwi.video.player.R.id.text1, opts);
        arrayAdapter.setDropDownViewResource(R.layout.item_subtitle_lang_spinner);
        ((ListView) findViewById(com.kiwi.video.player.R.id.subtitle_list))
                .setAdapter(arrayAdapter);
        ((ListView) findViewById(com.kiwi.video.player.R.id.subtitle_list))
                .setOnItemClickListener((parent, view, position, id) -> {
                    SubtitleInfo info = data.get(position);
                    downloadSubtitle(info);
                });
    }

    /**
     * Shows the spinner and logs in on an IO thread. On success it saves the token and credentials
     * before opening the search panel; any failure, including a null client, shows the wrong-user
     * toast and leaves the login form up.
     */
    private void login(String user, String password, String userAgent) {
        findViewById(R.id.progressBarCenter)
                .setVisibility(View.VISIBLE);

        getDisposables().add(Observable.create((ObservableEmitter<String> sub) -> {
            try {
                client.login(user, password, "en", userAgent);
                LoginToken loginToken = client.getLoginToken();
                sub.onNext(loginToken.getToken());
                sub.onComplete();
            } catch (Throwable e) {
                // After disposal, for instance once onStop has run, the error is dropped instead
                // of emitted.
                if (!sub.isDisposed()) {
                    sub.onError(e);
                }
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> {
                    findViewById(R.id.progressBarCenter)
                            .setVisibility(View.INVISIBLE);
                    findViewById(R.id.login_container)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.login)
                            .setVisibility(View.VISIBLE);
                    // Stored so the next opening can log in again automatically through showLogin.
                    settings.setOpenSubtitleToken(token);
                    settings.setOpenSubtitleUser(user);
                    settings.setOpenSubtitleP(password);
                    setupSearchPanel();
                }, e -> {
                    e.printStackTrace();

                    findViewById(R.id.progressBarCenter)
                            .setVisibility(View.INVISIBLE);
                    findViewById(R.id.login)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.login_container)
                            .setVisibility(View.VISIBLE);
                    Toast.makeText(getContext(), R.string.alert_wrong_user, Toast.LENGTH_SHORT)
                            .show();
                }));
    }

    /**
     * Lazy because onStop nulls the field; each call after that starts a new composite.
     */
    private CompositeDisposable getDisposables() {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    /**
     * Resets the panels to the login form with sign_up acting as the sign-up link, and wires the
     * login and sign-up buttons.
     */
    private void showLogin(String currentToken) {
        findViewById(R.id.login_container)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.search_container)
                .setVisibility(View.GONE);
        findViewById(R.id.sublist_container)
                .setVisibility(View.GONE);
        findViewById(R.id.sign_up)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.cancel)
                .setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.sign_up)).setText(R.string.sub_sing_up);

        findViewById(R.id.login)
                .setOnClickListener((v) -> {
                    String p = ((EditText) findViewById(R.id.etPassword))
                            .getText().toString();
                    String u = ((EditText) findViewById(R.id.userName))
                            .getText().toString();

                    // Both fields must be non-empty; otherwise only a toast is shown and no
                    // request starts.
                    if (!TextUtils.isEmpty(p) && !TextUtils.isEmpty(u)) {
                        login(u, p, "MadVideoPlayer");
                    } else {
                        Toast.makeText(getContext(), R.string.alert_empty_user, Toast.LENGTH_SHORT)
                                .show();
                    }
                });

        findViewById(R.id.sign_up)
                .setOnClickListener((v) -> {
                    WebviewActivity.Companion.start(getContext(), "https://www.opensubtitles.org/newuser");
                });

        // An empty token, as after logout, leaves the form for manual input. A stored one hides
        // the form while keeping its layout space, then logs in with the saved user and password.
        if (!TextUtils.isEmpty(currentToken)) {
            findViewById(R.id.login_container)
                    .setVisibility(View.INVISIBLE);
            findViewById(R.id.progressBarCenter)
                    .setVisibility(View.VISIBLE);
            login(settings.getOpenSubtitleUser(), settings.getOpenSubtitleP(), "MadVideoPlayer");
        }
    }


    /**
     * Shows the search panel and turns sign_up into a logout button. It may run several times per
     * showing, after login and from new_search: click listeners are simply replaced, while the
     * suggestion wiring is guarded so it is added once.
     */
    private void setupSearchPanel() {
        findViewById(R.id.sublist_container)
                .setVisibility(View.GONE);
        findViewById(R.id.login_container)
                .setVisibility(View.GONE);
        ((TextView) findViewById(R.id.sign_up)).setText(R.string.subtitles_opensubtitles_logout);
        findViewById(R.id.search_container)
                .setVisibility(View.VISIBLE);
        // Replaces the cancel handler from onCreate, which also hid the keyboard.
        findViewById(R.id.cancel)
                .setOnClickListener((v) -> dismiss());
        findViewById(R.id.sign_up)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.cancel)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.sign_up)
                .setOnClickListener((v) -> {
                    settings.setOpenSubtitleUser("");
                    settings.setOpenSubtitleP("");
                    settings.setOpenSubtitleToken("");
                    settings.setSelectedLangIso3("eng");
                    showLogin("");
                });

        try {
            // Each entry in the languages asset supplies a display name under English and a code
            // under alpha3-b; a parse failure skips the rest of this setup and is only logged.
            JSONArray languages = new JSONArray(IoUtilsKt.getStringFromAssets(getContext(), "languages"));
            Spinner languagesSpinner = findViewById(R.id.languages_spinner);
            // Falls back to the first language when no entry matches the stored code; a stored
            // code equal to the alpha3-b of entry 5 preselects position 5.
            int selected = 0;
            String lang = settings.getSelectedLangIso3();
            String[] langArr = new String[languages.length()];
            for (int i = 0; i < languages.length(); i++) {
                JSONObject o = languages.getJSONObject(i);
                langArr[i] = o.getString("English");
                if (lang.equals(o.getString("alpha3-b"))) {
                    selected = i;
                }
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),
                    R.layout.item_subtitle_lang, com.kiwi.video.player.R.id.text1, langArr) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Removes the dividers of any ListView this adapter's views are placed in.
                    if (parent instanceof ListView) {
                        ListView listView = null;
                        try {
                            listView = (ListView) parent;
                        } catch (Exception e) {
                            // Ignore
                        }
                        if (listView != null) {
                            listView.setDivider(null);
                            listView.setDividerHeight(0);
                        }
                    }
                    return super.getView(position, convertView, parent);
                }
            };

            arrayAdapter.setDropDownViewResource(R.layout.item_subtitle_lang_spinner);
            languagesSpinner.setAdapter(arrayAdapter);
            languagesSpinner.setSelection(selected);
            languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                           int position, long id) {
                    try {
                        // Spinner positions follow the asset's array order, so the position maps
                        // straight to its code.
                        String langISO = languages.getJSONObject(position).getString("alpha3-b");
                        settings.setSelectedLangIso3(langISO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            findViewById(com.kiwi.video.player.R.id.search)
                    .setOnClickListener((v) -> {
                        UiUtils.hideKeyboard(getContext(), searchInput);
                        findViewById(R.id.progressBarCenter)
                                .setVisibility(View.VISIBLE);
                        getDisposables().add(Observable.create((ObservableEmitter<List<SubtitleInfo>> sub) -> {
                            try {
                                // 0 means no year; the year is appended to the title query rather
                                // than sent separately.
                                int y = 0;
                                try {
                                    y = Integer.parseInt(yearInput.getText().toString());
                                } catch (Throwable e) {
                                    try {
                                        // A picked suggestion's year holds while its title is unchanged.
                                        if (yearInput.getTag() != null && searchInput.getText().toString().equals(searchInput.getTag())) {
                                            y = (int) yearInput.getTag();
                                        }
                                    } catch (Throwable e1) {
                                        // Ignore
                                    }
                                }
                                // A title Alien with year 1979 queries Alien 1979; season and
                                // episode are passed as typed, possibly empty.
                                sub.onNext(client
                                        .searchSubtitles(settings.getSelectedLangIso3(),
                                                null, null, null,
                                                searchInput.getText().toString() + (y == 0 ? "" : (" " + y)),
                                                seasonInput.getText().toString(),
                                                episodeInput.getText().toString(), ""));
                                sub.onComplete();
                            } catch (Throwable e) {
                                if (!sub.isDisposed()) {
                                    sub.onError(e);
                                }
                            }
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe((list) -> {
                                    // Throws on an empty result, which ends in the "no subtitles" error branch
                                    list.get(0);
                                    findViewById(R.id.progressBarCenter)
                                            .setVisibility(View.INVISIBLE);
                                    showSubtitleList(list);
                                }, (Throwable thr) -> {
                                    thr.printStackTrace();
                                    findViewById(R.id.progressBarCenter)
                                            .setVisibility(View.INVISIBLE);
                                    Toast.makeText(getContext(), R.string.alert_no_subtitles, Toast.LENGTH_SHORT)
                                            .show();
                                }));
                    });


            // Only installed while suggestWatcher is null, so repeated setup never stacks watchers
            // or handlers on the input.
            if (suggestWatcher == null) {
                // Created here on the main thread, so its messages and the download callbacks
                // posted to it run there.
                handler = new Handler(msg -> {
                    if (msg.what == 100) {
                        // Reads the text when the delay ends, not when it was typed, and skips
                        // empty input.
                        if (!TextUtils.isEmpty(searchInput.getText())) {
                            suggestMovies(searchInput.getText().toString(),
                                    settings.getSelectedLangIso3());
                        }
                    }
                    return false;
                });

                suggestWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Each edit cancels the pending request and restarts a 300 ms wait, so
                        // suggestions are fetched only after typing pauses.
                        handler.removeMessages(100);
                        handler.sendEmptyMessageDelayed(100, 300);
                    }
                };

                searchInput.addTextChangedListener(suggestWatcher);

                suggestAdapter = new SubtitlesAutoSuggestAdapter(
                        getContext(), R.layout.item_sub_autocomplete);
                searchInput.setAdapter(suggestAdapter);
                searchInput.setDropDownBackgroundResource(R.drawable.autocomplete_sub_back);
                searchInput.setOnItemClickListener((parent, view, position, id) -> {
                    // A title ending in a number is split into title and year: Alien 1979 becomes
                    // Alien, with year 1979 kept as the yearInput tag.
                    String item = suggestAdapter.getObject(position).getTitle();
                    String[] spl = item.trim().split(" ");
                    int year = 0;
                    try {
                        year = Integer.parseInt(spl[spl.length - 1]);
                    } catch (Throwable ignore) {
                    }
                    // Without a trailing number the old tag is cleared, so an earlier pick's year
                    // cannot leak into this search.
                    if (year == 0) {
                        yearInput.setTag(null);
                    } else {
                        item = item.replace(year + "", "")
                                .trim();
                        yearInput.setTag(year);
                    }
                    // Clearing yearInput makes the search's parse fail, which lets the tagged year
                    // apply.
                    yearInput.setText("");
                    seasonInput.setText("");
                    episodeInput.setText("");
                    // Setting the text fires the watcher again, so a new suggestion fetch follows
                    // after the delay; the tag records the title the year belongs to.
                    searchInput.setText(item);
                    searchInput.setTag(item);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches suggestions for the typed text in the selected language on an IO thread and replaces
     * the adapter's data on the main thread; failures are only logged, leaving the previous
     * suggestions.
     */
    private void suggestMovies(String key, String lang) {
        getDisposables().add(
                Observable.create((ObservableEmitter<List<MovieSuggestion>> emitter) -> {
                    try {
                        emitter.onNext(client.suggestMoviesByTag(key, lang));
                        emitter.onComplete();
                    } catch (Throwable e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }
                })
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(suggestions -> {
                            suggestAdapter.setData(suggestions);
                            suggestAdapter.notifyDataSetChanged();
                        }, e -> {
                            e.printStackTrace();
                        }));
    }


    /**
     * Download callbacks are posted to handler so UI work runs on the main thread; handler exists
     * here because the result list is only reachable after setupSearchPanel, which creates it.
     */
    private void downloadSubtitle(SubtitleInfo info) {
        setLoading(true);
        subtitleManager.downloadSubtitle(getContext(), info,
                new SubtitleManager.DownloadListener() {
                    @Override
                    public void onError() {
                        handler.post(() -> {
                            setLoading(false);
                            Toast.makeText(getContext(), R.string.alert_sub_download_error,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }

                    @Override
                    public void onSuccess(@NotNull String subtitlePath) {
                        handler.post(() -> {
                            setLoading(false);
                            // The path goes to the listener first; the following dismiss also
                            // fires the dismiss listener, so the caller then gets onDismiss too.
                            if (listener != null) {
                                listener.onSelectSubtitle(subtitlePath);
                            }

                            dismiss();
                        });
                    }
                });
    }

    /**
     * INVISIBLE rather than GONE keeps the list's space so the layout does not jump while loading.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            findViewById(R.id.sublist_container)
                    .setVisibility(View.INVISIBLE);
            findViewById(R.id.progressBarCenter)
                    .setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sublist_container)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.progressBarCenter)
                    .setVisibility(View.INVISIBLE);
        }
    }
}
