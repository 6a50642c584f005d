/*
 * Edits one note passed in through the intent's UID, text and name extras. On back it asks whether
 * to save if the text differs from what was passed in. Saving returns the edited text with the
 * same UID and name as an OK result, declining returns a cancelled result, and cancelling keeps
 * the user on the screen.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.draritia.paramedicprotocolprovider.R;

public class NotesActivity extends Activity {

    String noteText;
    Integer noteUid;
    String noteName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing UID extra becomes -1, and that value is sent back with a saved note.
            noteUid = intent.getIntExtra("UID", -1);
            noteText = intent.getStringExtra("text");
            noteName = intent.getStringExtra("name");
        }

        // Filled in here and not on resume, so edits survive leaving the screen; on a restart the
        // field restores its own text after this.
        if (this.noteText != null) {
            EditText edit = findViewById(R.id.editView);
            edit.setText(this.noteText);
        }
    }

    @Override
    public void onBackPressed() {
        final EditText edit = findViewById(R.id.editView);
        final String text = edit.getText().toString();

        // A note that arrived with no text counts as unchanged only while the field is empty;
        // otherwise the field must equal the original text exactly.
        if (((this.noteText == null) && (text.equals("")))
                || ((this.noteText != null) && (text.equals(this.noteText)))) {
            AppUtils.logVerbose("No changes to text.");
            super.onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you wish to save your changes?").setTitle("Save").setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.putExtra("note", text);
                        intent.putExtra("UID", noteUid);
                        intent.putExtra("name", noteName);

                        // The result is set before super.onBackPressed finishes the activity, so
                        // the caller receives it.
                        NotesActivity.this.setResult(Activity.RESULT_OK, intent);

                        dialog.dismiss();
                        NotesActivity.super.onBackPressed();
                    }
                })
                .setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NotesActivity.this.setResult(Activity.RESULT_CANCELED);

                        dialog.dismiss();
                        NotesActivity.super.onBackPressed();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // This only closes the dialog; no result is set and the activity stays open.
                dialog.cancel();
            }
        });

        AlertDialog unsavedDialog = builder.create();

        unsavedDialog.show();
    }
}
