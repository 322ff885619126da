/*
 * Reveal-animated dialog that scans storage for subtitle folders and lists them so one can be
 * picked. onCreate sets up an empty adapter and starts loadFolders. loadFolders runs
 * SubtitleManager.scanObservable on the io scheduler and adds each emitted folder on the main
 * thread as it arrives. Picking a path passes it to the listener given through show(listener) and
 * dismisses. onStop disposes the subscription, so no further results reach the views after the
 * dialog stops.
 */
package com.callevex.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mad.video.R;
import com.callevex.adapter.LocalSubFolderAdapter;
import com.callevex.data.SubtitleManager;
import com.callevex.ui.dialog.subtitles.SubtitleMainDialog;
import com.callevex.util.FileUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class SubtitlesFolderDialog extends BaseRevealAnimatedDialog {

    private CompositeDisposable disposables;
    private SubtitleManager subtitleManager;
    private SubtitleMainDialog.SubtitleListener subtitleListener;
    private LocalSubFolderAdapter folderAdapter;
    private View progressView;

    public SubtitlesFolderDialog(Activity activity) {
        super(activity);
    }

    /**
     * Makes the reveal start at the center of the content view.
     */
    @Override
    protected RevealStartDirection getAnimationDirection() {
        return RevealStartDirection.MIDDLE;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subtitles_loacal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate inflates the layout from getLayoutId, so every view lookup below must
        // come after it.
        super.onCreate(savedInstanceState);
        folderAdapter = new LocalSubFolderAdapter(getContext());
        folderAdapter.setListener(path -> {
            if (subtitleListener != null) {
                subtitleListener.onSelectSubtitle(path);
            }
            dismiss();
        });
        RecyclerView subtitlesView = (RecyclerView) findViewById(com.kiwi.video.player.R.id.galleryView);
        subtitlesView.setLayoutManager(new LinearLayoutManager(getContext()));
        subtitlesView.setAdapter(folderAdapter);
        // The adapter starts empty, so the completion check finds zero folders if the scan emits
        // nothing.
        folderAdapter.setFolders(new ArrayList<>());

        subtitleManager = new SubtitleManager();
        progressView = findViewById(com.kiwi.video.player.R.id.progress);
        findViewById(R.id.right).setOnClickListener(view -> {
            dismiss();
        });
        // The empty hint stays hidden while scanning and is only shown by the completion handler.
        findViewById(R.id.empty).setVisibility(View.GONE);
        // A new container is made on each onCreate because onStop disposes the old one, and a
        // disposed CompositeDisposable disposes anything added to it afterwards.
        disposables = new CompositeDisposable();
        loadFolders();
    }

    @Override
    protected void onStop() {
        super.onStop();
        disposables.dispose();
    }

    private void loadFolders() {
        progressView.setVisibility(View.VISIBLE);
        // Scans from the external storage root and from the directory that FileUtil.getStoragePath
        // returns.
        disposables.add(subtitleManager.scanObservable(Environment.getExternalStorageDirectory(), new File(FileUtil.getStoragePath(getContext(), true)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ret -> {
                            // Each emission adds one folder, so the list fills in step by step
                            // during the scan.
                            folderAdapter.addFolder(ret);
                        }, throwable -> {
                            // On error the spinner is hidden but the empty hint is not shown.
                            throwable.printStackTrace();
                            progressView.setVisibility(View.INVISIBLE);
                        }, () -> {
                            // Any exception thrown while updating the views on completion is
                            // swallowed.
                            try {
                                progressView.setVisibility(View.INVISIBLE);
                                if (folderAdapter.getListFolders().size() == 0) {
                                    findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                }
                            } catch (Throwable e) {

                            }
                        }
                ));
    }

    /**
     * Stores the listener and then shows the dialog. A plain show() keeps whatever listener was
     * stored before, and a selection then just dismisses if none is set.
     */
    public void show(SubtitleMainDialog.SubtitleListener subtitleListener) {
        this.subtitleListener = subtitleListener;
        show();
    }

}
