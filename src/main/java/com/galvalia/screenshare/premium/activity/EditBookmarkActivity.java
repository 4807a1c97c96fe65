/*
 * Reads the extras once in onCreate into the two fields and mRowId, and each button then settles
 * the result and finishes. Only Ok with a non-empty url writes, through
 * BookmarksProviderWrapper.setAsBookmark.
 */
package com.galvalia.screenshare.premium.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.suite.browser.R;

/**
 * Adds (EXTRA_ID_BOOKMARK_ID -1 or absent) or edits (the bookmark's row id) a bookmark, starting
 * from the extras EXTRA_ID_BOOKMARK_TITLE and EXTRA_ID_BOOKMARK_URL. Ok saves and returns
 * RESULT_OK, a title left empty taking the url; with no url Ok saves nothing and, as cancel does,
 * returns RESULT_CANCELED.
 */
public class EditBookmarkActivity extends Activity {

    private EditText mTitleEditText;
    private EditText mUrlEditText;

    /**
     * -1 means a new bookmark. It stays -1 when the extras are missing or lack the id, and it also
     * picks the window title.
     */
    private long mRowId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_edit_bookmark_activity);

        mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
        mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRowId = extras.getLong("EXTRA_ID_BOOKMARK_ID", -1);
            String title = extras.getString("EXTRA_ID_BOOKMARK_TITLE");
            // A missing title or url leaves its field empty rather than setting null text.
            if (title != null) {
                mTitleEditText.setText(title);
            }
            String url = extras.getString("EXTRA_ID_BOOKMARK_URL");
            if (url != null) {
                mUrlEditText.setText(url);
            }
        }
        setTitle(mRowId == -1 ? R.string.browser_EditBookmarkActivity_TitleAdd : R.string.browser_EditBookmarkActivity_Title);

        Button okButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so a url of only spaces counts as empty and cancels:
                // for example, '  ' becomes '' and no row is written.
                String title = mTitleEditText.getText().toString().trim();
                String url = mUrlEditText.getText().toString().trim();
                if (url.length() == 0) {
                    setResult(RESULT_CANCELED);
                } else {
                    // mRowId passes through unchanged, so -1 asks for a new bookmark and any other
                    // id targets that row. A blank title is replaced by the url: for example,
                    // title '' with url 'a.com' saves 'a.com' as both.
                    BookmarksProviderWrapper.setAsBookmark(getContentResolver(), mRowId,
                            title.length() == 0 ? url : title, url, true);
                    setResult(RESULT_OK);
                }
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
