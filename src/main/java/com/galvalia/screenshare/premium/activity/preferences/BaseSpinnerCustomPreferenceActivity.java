package com.galvalia.screenshare.premium.activity.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.galvalia.screenshare.suite.browser.R;

/**
 * Base of the preference screens that offer a spinner of fixed values plus a text field for a
 * custom one. Ok lets the subclass store the value (onOk) and returns RESULT_OK; cancel returns
 * RESULT_CANCELED.
 */
public abstract class BaseSpinnerCustomPreferenceActivity extends Activity {

    protected Spinner mSpinner;
    protected EditText mCustomEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_base_spinner_custom_preference_activity);

        mCustomEditText = (EditText) findViewById(R.id.BaseSpinnerCustomPreferenceEditText);

        mSpinner = (Spinner) findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, getSpinnerValuesArrayId(),
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setPromptId(getSpinnerPromptId());

        // The current value is shown before the listener is set.
        setSpinnerValueFromPreferences();

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSpinnerItemSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button okButton = (Button) findViewById(R.id.BaseSpinnerCustomPreferenceOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
                setResult(RESULT_OK);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.BaseSpinnerCustomPreferenceCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** String resource of the spinner's prompt. */
    protected abstract int getSpinnerPromptId();

    /** Array resource of the spinner's entries. */
    protected abstract int getSpinnerValuesArrayId();

    /** Stores the value chosen. */
    protected abstract void onOk();

    /** Reacts to the entry at position being chosen. */
    protected abstract void onSpinnerItemSelected(int position);

    /** Shows the stored value in the spinner and text field. */
    protected abstract void setSpinnerValueFromPreferences();
}
