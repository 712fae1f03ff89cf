/*
 * A save prompt that collects a file name, a file type and a fade in/out flag. The name field is
 * pre-filled with the given name, or with a timestamped default. The spinner lists the wav and mp3
 * resource strings. OK rejects an empty name, otherwise builds name + "." + the selected type,
 * passes it and the checkbox state to the SaveListener, and dismisses. Cancel calls the listener's
 * onCancel and then dismisses. A listener must be set through setSaveListener before Cancel can be
 * pressed, because that path calls it without a null check.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.MyApp;
import com.lordavia.core.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SaveFileDialog extends Dialog {
    private EditText fileNameEdit;
    private Spinner typeSpinner;
    private int typeIndex;
    private ArrayList<String> fileTypes;
    private SaveListener listener;
    private CheckBox fadeCheckBox;

    public SaveFileDialog(Context context, Resources resources, String originalName) {
        super(context, R.style.default_dialog);
        setContentView(R.layout.file_save);
        fadeCheckBox = findViewById(R.id.rbFadeInOut);
        // The checked state is only logged here; OK reads it directly with isChecked().
        fadeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.log("checke:" + isChecked);
            }
        });
        // A null or empty name is replaced by the app name, "_" and the current time as
        // year-month-day-hour-minute-second joined by hyphens. Locale.US keeps the digits ASCII.
        if (TextUtils.isEmpty(originalName)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            originalName = MyApp.getAppContext().getString(R.string.app_name_common) + "_" + dateFormat.format(new Date());
        }
        fileNameEdit = findViewById(R.id.filename);
        fileNameEdit.setText(originalName);

        // The order matters: position 0 is wav and position 1 is mp3. OK indexes this list with
        // the spinner position, so this order decides the extension.
        fileTypes = new ArrayList<String>();
        fileTypes.add(resources.getString(R.string.wav));
        fileTypes.add(resources.getString(R.string.mp3));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
                context,
                R.layout.audio_type_spinner_item,
                fileTypes
        );
        typeAdapter.setDropDownViewResource(R.layout.audio_type_spinner_dropdown_item);
        typeSpinner = findViewById(R.id.ringtone_type);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setSelection(0);
        typeIndex = 0;
        // No-op handlers; the selection is read only when OK is clicked.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The two listener fields are set by field initializers, which Java runs before this
        // constructor body, so they are already non-null here.
        findViewById(R.id.butOK).setOnClickListener(okClickListener);
        findViewById(R.id.butCancel).setOnClickListener(cancelClickListener);
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String fileName = fileNameEdit.getText().toString();
            // An empty name shows a toast and leaves the dialog open. A name of only spaces is not
            // empty and passes.
            if (TextUtils.isEmpty(fileName)) {
                Toast.makeText(getContext(), R.string.file_not_empty, Toast.LENGTH_SHORT).show();
            } else {
                // For example, name "song" with the spinner at position 1 gives "song." plus the
                // mp3 string. The dialog is dismissed even when no listener is set.
                if (listener != null)
                    listener.onSave(fileName + "." + fileTypes.get(typeSpinner.getSelectedItemPosition()), fadeCheckBox.isChecked());
                dismiss();
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This path has no null check, so a missing listener throws here before dismiss().
            listener.onCancel();
            dismiss();
        }
    };

    /**
     * 监听保存动作
     */
    public void setSaveListener(SaveListener listener) {
        this.listener = listener;
    }

    public interface SaveListener {
        /**
         * 保存
         *
         * @param fileName  要保存文件的名字
         * @param fadeInOut 是否淡入淡出
         */
        void onSave(String fileName, boolean fadeInOut);

        /**
         * 取消
         */
        void onCancel();
    }


}
