/*
 * Builds a receipt acknowledgement dialog at runtime from the item maps in
 * protocol.data.receiptInfo, keeps its Submit button disabled until the entries validate, then
 * posts the answers as JSON and handles the server reply through the UpdateListener callbacks.
 * show() must run first, because it sets itemsLayout and dialog, which the listeners,
 * updateSubmitButton and sendCapture all read. Each input view carries its item's "ID" as its tag,
 * and the code finds it again by that tag. A checked "notProvider" checkbox bypasses validation
 * and marks the receipt acknowledged locally without any request. Every failure path ends in
 * showError, which clears receiptAcknowledgedDate and saves state.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritia.paramedicprotocolprovider.R;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a receipt acknowledgement dialog from protocol.data.receiptInfo, posts the answers as
 * JSON and receives the server reply through the UpdateListener callbacks.
 */
public class ReceiptAckForm implements UpdateListener {

  /**
   * Maps an item's keyboardType code to an Android input type: key 4 gives numeric input, key 7
   * gives email-address text.
   */
  private static final SparseIntArray inputTypes;

  static {
    inputTypes = new SparseIntArray();
    inputTypes.put(4, InputType.TYPE_CLASS_NUMBER);
    inputTypes.put(7, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
  }

  /**
   * Holds one child per receiptInfo item, in list order. It stays null until show() runs, and the
   * tag lookups in updateSubmitButton, setOthersEnabled and sendCapture search only inside it.
   */
  private LinearLayout itemsLayout;
  private ProtocolSet protocol;
  /**
   * Created in show(); updateSubmitButton reads its positive button, so text and spinner listeners
   * may only fire after show() has built it.
   */
  private AlertDialog dialog;

  ReceiptAckForm(ProtocolSet protocol) {
    this.protocol = protocol;
  }

  private TextView createLabel(Context context, HashMap<String, Object> item) {
    TextView label = new TextView(context);
    label.setText((String) item.get("label"));
    // The label is tagged with its ID too, but updateSubmitButton and sendCapture act only on the
    // edit-text and spinner classes, so a found TextView is ignored.
    label.setTag(item.get("ID"));
    return label;
  }

  @SuppressLint("SetTextI18n")
  private LinearLayout createTextField(Context context, HashMap<String, Object> item) {
    TextView label = new TextView(context);
    EditText editText = new SingleLineEditText(context);
    label.setText(item.get("label") + ":");

    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        updateSubmitButton();
      }
    });
    // The tag goes on the edit text rather than on the row, so findViewWithTag returns the
    // SingleLineEditText itself, which is what the exact-class checks expect.
    editText.setTag(item.get("ID"));

    // The value must be an Integer when present; an absent key leaves the default input type.
    Integer keyboardType = (Integer) item.get("keyboardType");
    if (keyboardType != null) {
      // Only the keys in inputTypes are mapped; any other keyboardType gets plain text.
      editText.setInputType(inputTypes.get(keyboardType, InputType.TYPE_CLASS_TEXT));
    }

    LinearLayout parent = new LinearLayout(context);

    parent.setOrientation(LinearLayout.HORIZONTAL);

    parent.addView(label);
    parent.addView(editText);
    return parent;
  }

  private LinearLayout createCheckbox(Context context, HashMap<String, Object> item) {
    CheckBox checkBox = new CheckBox(context);
    // Toggling the box enables or disables every other input row, which lets a checked
    // "notProvider" box take the place of the other answers.
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setOthersEnabled(buttonView, isChecked);
      }
    });
    checkBox.setTag(item.get("ID"));

    TextView label = new TextView(context);
    label.setText((String) item.get("label"));

    LinearLayout parent = new LinearLayout(context);
    parent.setOrientation(LinearLayout.HORIZONTAL);
    parent.setBaselineAligned(false);
    parent.setGravity(Gravity.CENTER_VERTICAL);
    parent.addView(checkBox);
    parent.addView(label);
    return parent;
  }

  /**
   * Skips the row that holds the toggled checkbox and any child whose class is exactly TextView,
   * then sets every view that AppUtils.collectViews returns for the remaining children to the
   * opposite of the checked state. For example, with children [Label, TextField row, Checkbox row,
   * Picker], checking the box disables the edit-row views and the spinner, and unchecking
   * re-enables them.
   */
  private void setOthersEnabled(CompoundButton buttonView, boolean newValue) {
    for (int i = 0; i < itemsLayout.getChildCount(); i++) {
      View child = itemsLayout.getChildAt(i);
      if (child == buttonView.getParent())
        continue;
      if (child.getClass() == TextView.class)
        continue;
      for (View e : AppUtils.collectViews(child)) {
        e.setEnabled(!newValue);
      }
      updateSubmitButton();
    }
  }

  private Spinner createPicker(Context context, HashMap<String, Object> item) {
    Spinner pullDown = new Spinner(context);
    // Popup menu contents
    ArrayList<String> pickerValues = new ArrayList<>((ArrayList<String>) item.get("options"));
    // The options are copied so that inserting the placeholder at index 0 leaves the item's own
    // list unchanged. Options ["A","B"] become [placeholder,"A","B"], and updateSubmitButton
    // treats position 0 as unanswered.
    pickerValues.add(0, AppUtils.getFormattedString(R.string.spinnerSelect));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(
        context,
        android.R.layout.simple_spinner_item,
        pickerValues.toArray(new String[0]));
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    pullDown.setAdapter(adapter);
    pullDown.setPrompt((String) item.get("label"));
    pullDown.setTag(item.get("ID"));
    pullDown.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateSubmitButton();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
    });
    return pullDown;
  }

  /**
   * Starts from enabled and disables on any failed rule, so the button ends enabled only if every
   * text field and picker passes.
   */
  private void updateSubmitButton() {
    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    button.setEnabled(true);
    CheckBox checkBox = itemsLayout.findViewWithTag("notProvider");
    // A checked "notProvider" box returns early, leaving Submit enabled whatever the other fields
    // hold.
    if (checkBox != null && checkBox.isChecked())
      return;
    for (HashMap<String, Object> item : protocol.data.receiptInfo) {
      View view = itemsLayout.findViewWithTag(item.get("ID"));
      if (view.getClass() == SingleLineEditText.class) {
        SingleLineEditText editText = (SingleLineEditText) view;
        String contents = editText.getText().toString();
        String androidPredicate = (String) item.get("androidPredicate");
        String regex = (String) item.get("regex");
        // An empty field always blocks Submit, even when it has no regex.
        if (contents.length() == 0) {
          button.setEnabled(false);
        }
        if (regex == null)
          continue;
        // androidPredicate is prepended to the regex as a plain string. String.matches then
        // requires the whole contents to match: with regex "[0-9]{5}", "1234" fails and "12345"
        // passes.
        if (androidPredicate != null)
          regex = androidPredicate + regex;
        // Only non-empty mismatches turn red. Empty contents fall to the else branch, which
        // restores the default colour taken from a fresh SingleLineEditText.
        if (contents.length() > 0 && !contents.matches(regex)) {
          editText.setTextColor(ContextCompat.getColor(AppUtils.getAppContext(), R.color.red));
          button.setEnabled(false);
        } else {
          if (AppUtils.getCurrentActivity() != null) {
            editText.setTextColor(new SingleLineEditText(AppUtils.getCurrentActivity()).getCurrentTextColor());
          }
        }
      }
      else if (view.getClass() == Spinner.class) {
        Spinner spinner = (Spinner) view;
        // Position 0 is the placeholder inserted by createPicker, so a picker left there blocks
        // Submit.
        if (spinner.getSelectedItemPosition() == 0) {
          button.setEnabled(false);
        }
      }
    }
  }

  /**
   * Keeps entry to a single full-width line with a Done action. Text fields are recognised by this
   * exact class wherever their contents are read.
   */
  public class SingleLineEditText extends AppCompatEditText {
    public SingleLineEditText(Context context) {
      super(context);
      this.setSingleLine();
      this.setImeOptions(EditorInfo.IME_ACTION_DONE);
      this.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
      this.setLayoutParams(
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  void show() {

    Activity activity = AppUtils.getCurrentActivity();
    // Returns silently, with no dialog, when there is no target id, no current activity or no
    // receiptInfo.
    if (!AppUtils.hasTargetId() || activity == null || protocol.data.receiptInfo == null)
      return;

    ScrollView scrollView = new ScrollView(activity);
    itemsLayout = new LinearLayout(activity);
    itemsLayout.setOrientation(LinearLayout.VERTICAL);

    for (HashMap<String, Object> item : protocol.data.receiptInfo) {
      View child;
      if (item.get("type").equals("Label")) {
        child = createLabel(activity, item);
      } else if (item.get("type").equals("TextField")) {
        child = createTextField(activity, item);
      } else if (item.get("type").equals("Checkbox")) {
        child = createCheckbox(activity, item);
      } else if (item.get("type").equals("Picker")) {
        child = createPicker(activity, item);
      }
      else {
        // An unknown item type logs an error and aborts before any dialog is built, so no partial
        // form is ever shown.
        AppUtils.logError("Invalid type for receipt item: " + item.get("type"));
        return;
      }
      itemsLayout.addView(child);
    }

    scrollView.addView(itemsLayout);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Acknowledgement of Receipt");
    builder.setView(scrollView);
    // Because the dialog is not cancelable, only Submit or the negative button can close it.
    builder.setCancelable(false);

    builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        DataManager dataManager = DataManager.getInstance();
        CheckBox checkBox = itemsLayout.findViewWithTag("notProvider");
        // With "notProvider" checked, the receipt is marked acknowledged with protocol.date and
        // saved, and no request is sent.
        if (checkBox != null && checkBox.isChecked()) {
          protocol.receiptAcknowledgedDate = protocol.date;
          dataManager.saveState();
        }
        else
          sendCapture();
      }
    });
    // Labelled "Cancel" when the receipt is already acknowledged and "Later" otherwise. Only the
    // "Later" path calls showError, which clears the acknowledged date.
    builder.setNegativeButton(protocol.isReceiptAcknowledged() ? "Cancel" : "Later", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (protocol.isReceiptAcknowledged())
          AppUtils.showMessageById(R.string.receipt_ack_subject, R.string.receipt_reack_unsuccessful, null, false,false, false, false);
        else
          showError(null);
      }
    });

    dialog = builder.create();
    dialog.show();
    assert dialog.getWindow() != null;
    // Resizing lets the soft keyboard shrink the window so the scroll view keeps the focused field
    // reachable.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // A dialog button exists only after show(), so Submit is disabled here and stays off until a
    // listener runs updateSubmitButton.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
  }


  private void sendCapture() {
    JSONObject json = new JSONObject();
    try {
      // Text fields are sent only when non-empty, and uppercased with Locale.US when "uppercase"
      // is true. Pickers send their selected string, while labels and checkboxes are never sent.
      for (HashMap<String, Object> item : protocol.data.receiptInfo) {
        String key = (String) item.get("ID");
        View view = itemsLayout.findViewWithTag(key);
        if (view.getClass() == SingleLineEditText.class) {
          String value = ((SingleLineEditText) view).getText().toString();
          if (value.length() > 0) {
            if (item.get("uppercase") != null && (boolean) item.get("uppercase"))
              value = value.toUpperCase(Locale.US);
            json.put(key, value);
          }
        }
        else if (view.getClass() == Spinner.class) {
          Spinner spinner = (Spinner) view;
          json.put(key, spinner.getSelectedItem());
        }
      }
      json.put("dateVersion", protocol.date);
      json.put("protocolID", protocol.protocolId);

    } catch (JSONException e) {
      AppUtils.logException(e);
      showError("Code exception " + e.toString());
    }
    AppUtils.logVerbose("JSON summary: " + json.toString());

    // The reply arrives asynchronously through onDownloadStep on success or onAborted, with this
    // object as the listener.
    String urlString = AppUtils.getReceiptServer() + "/sig/capture";

    HttpPostTask httpPostTask = new HttpPostTask(this);
    HttpPostTask.PostRequest request;
    try {
      request = httpPostTask.new PostRequest(urlString, json);
    } catch (MalformedURLException me) {
      AppUtils.logError("MalformedURLException for: " + urlString);
      showError("MalformedURLException " + me.toString());
      return;
    } catch (Exception e) {
      AppUtils.logException(e);
      showError("Code exception " + e.toString());
      return;
    }
    httpPostTask.execute(request);

  }
  //
  // UpdateListener members
  //

  @Override
  public void onDownloadStep(ByteArrayOutputStream buffer) {
    // Decodes the whole buffer with the platform default charset. A "code" of 0 means success and
    // records protocol.date as the acknowledgement. Any other code shows the server's "message",
    // and a missing key or unparsable body lands in the catch.
    try {
      JSONObject json =
          new JSONObject(new String(buffer.toByteArray()));
      AppUtils.logVerbose("Buffer = " + Arrays.toString(buffer.toByteArray()));
      AppUtils.logVerbose("json = " + json.toString());
      int resultCode = json.getInt("code");
      if (resultCode == 0) {
        AppUtils.showMessageById(R.string.receipt_ack_subject, R.string.receipt_ack_successful, null, false,false, false, false);
        protocol.receiptAcknowledgedDate = protocol.date;
        DataManager dataManager = DataManager.getInstance();
        dataManager.saveState();
      } else {
        showError(json.getString("message"));
      }
    } catch (JSONException e) {
      AppUtils.logException(e);
      showError("Code exception " + e.toString());
    }
  }

  /**
   * Appends "Error: " plus the message when given, or an empty string otherwise. Every call clears
   * receiptAcknowledgedDate and saves, so each failure leaves the protocol unacknowledged.
   */
  private void showError(String error) {
    String text;
    if (error != null)
      text = AppUtils.getFormattedString(R.string.receipt_ack_unsuccessful, "Error: " + error);
    else
      text = AppUtils.getFormattedString(R.string.receipt_ack_unsuccessful, "");

    AppUtils.showMessage(R.string.receipt_ack_subject, text, null, false,false, false, false);

    protocol.receiptAcknowledgedDate = null;
    DataManager dataManager = DataManager.getInstance();
    dataManager.saveState();
  }

  @Override
  public void onAborted() {
    // An aborted request counts as a failure and clears the acknowledgement.
    showError(null);
  }

  @Override
  public void logInfo(String message) { AppUtils.logDebug(message); }

  @Override
  public void logError(String message) {
    AppUtils.logError(message);
  }

  @Override
  public void logException(Exception e) {
    AppUtils.logException(e);
  }

  /**
   * No progress is shown for the post, so the progress callbacks do nothing.
   */
  @Override
  public void updateProgress(Integer... currentProgress) { }

  @Override
  public void setProgressMax(int max) { }

  @Override
  public void showAlertMessage(int messageId, String message, boolean allowEmail, boolean allowAutorun) {
    // allowAutorun is not forwarded; false is always passed in its place.
    AppUtils.showMessage(messageId, message, null, allowEmail,false, false, false);
  }

  @Override
  public void showAlertResource(int messageId, int resourceId, boolean allowEmail, boolean allowAutorun) {
    AppUtils.showMessageById(messageId, resourceId, null, allowEmail,false, false, false);
  }
}
