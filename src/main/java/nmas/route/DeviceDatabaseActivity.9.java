package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import nmas.route.db.MyDatabase;

public class DeviceDatabaseActivity extends Activity {
    int dataPercentage;
    private TextView bigDataSize;

    MyDatabase db;
    private BluetoothLeService mBluetoothLeService;
    ProgressBar progressBar2;

    private int STRING;
    private int INT;
    private int FLOAT;

    private String ownerName;
    private List<String> ownerList;
    private int ownerID;
    private SerialExecutor serialExecutor;

    /**
     * Builds, without showing, a progress dialog whose content is chosen by an exact match on the
     * title text.
     */
    public AlertDialog.Builder getDialogProgressBar(String x) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(DeviceDatabaseActivity.this);
        builder1.setTitle(x);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        ProgressBar progressBar = new ProgressBar(this, null);
        progressBar2 = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        bigDataSize = new TextView(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams prog2 = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen._100sdp),
                getResources().getDimensionPixelSize(R.dimen._15sdp));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        prog2.gravity = Gravity.CENTER_HORIZONTAL;
        prog2.setMargins(prog2.leftMargin,
                getResources().getDimensionPixelSize(R.dimen._10sdp),
                prog2.rightMargin,
                prog2.bottomMargin);

        progressBar.setLayoutParams(lp);
        progressBar2.setLayoutParams(prog2);
        progressBar2.setIndeterminate(false);
        progressBar2.setMin(0);
        progressBar2.setMax(100);
        progressBar2.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.nome_blue), PorterDuff.Mode.SRC_IN);
        bigDataSize.setLayoutParams(lp);


        progressBar2.setProgress(0);
        // Any title other than the three matched here gets a spinner with no button at all.
        if (x.equals("Connecting...") || x.equals("Fetching data..")) {
            builder1.setView(progressBar);
            builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling here closes the whole activity.
                    finish();
                }
            });
        } else if (x.equals("Receiving data...")) {
            layout.addView(progressBar2);
            layout.addView(bigDataSize);
            builder1.setView(layout);
            // Every newly built receiving dialog starts at 0 %.
            dataPercentage = 0;
            bigDataSize.setText("  " + dataPercentage + " %");

            builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling a transfer disconnects the device instead of closing the
                    // activity.
                    mBluetoothLeService.disconnect();
                }
            });
        } else {
            builder1.setView(progressBar);
        }

        // Back and outside taps do not close it; only a button or code can.
        builder1.setCancelable(false);

        return builder1;
    }

    /**
     * Static, so the list is shared by every instance of this activity; the sort below reorders it
     * in place.
     */
    static ArrayList<String> names = new ArrayList<String>();

    ArrayAdapter<String> adapter;


    /**
     * Builds and shows an input dialog whose keyboard, suggestions and Save checks depend on type,
     * which is compared against STRING, INT and FLOAT in that order. For any other type, Save
     * writes nothing. When arr is non-null it lists the only accepted values. A positive minV sets
     * a lower bound for FLOAT.
     */
    private void changeCharacteristicDialog(final int type, String title, String message, final BluetoothGattCharacteristic mNotifyCharacteristic1, final Context context, final ArrayList arr, final int minV) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);

        final AutoCompleteTextView input = new AutoCompleteTextView(context);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        if (type == STRING) {
            // Sorts case-insensitively so the suggestion list reads alphabetically regardless of
            // capitalisation.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_dropdown_item_1line, names);
            input.setAdapter(adapter);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            input.setDropDownWidth(width);
            // The dropdown is a quarter of the screen height, e.g. 600 px on a 2400 px-tall
            // display.
            input.setDropDownHeight(height / 4);
            // Caps typed input at 28 characters.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28)});
            input.setVerticalScrollBarEnabled(true);

            input.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Shows all suggestions on touch, before anything is typed. Returning false
                    // lets normal touch handling still place the cursor and open the keyboard.
                    input.showDropDown();
                    return false;
                }
            });
        } else if (type == INT) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (type == FLOAT) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        dialog.setView(input);


        dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                int value = 0;
                byte[] valueBytes = null;
                if (type == STRING) {
                    String address = input.getText().toString();
                    // Requires at least one letter, digit or underscore, so blank or
                    // punctuation-only names are refused.
                    if (address.length() > 0 && address.matches(".*\\w.*")) {
                        Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();

                        // Uses the platform default charset, which is UTF-8 on Android, so one
                        // typed character can take more than one byte.
                        byte[] bytes = address.getBytes();
                        mBluetoothLeService.writeCharacteristic(mNotifyCharacteristic1, bytes);

                    } else {
                        Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                    }
                } else if (type == INT) {
                    try {
                        value = Integer.parseInt(input.getText().toString());
                        // ByteBuffer is big-endian by default, so 300 becomes 00 00 01 2C.
                        ByteBuffer dbbuf = ByteBuffer.allocate(4);
                        dbbuf.putInt(value);

                        byte[] bytes = dbbuf.array();


                        valueBytes = bytes;
                        String x = String.valueOf(value);
                    } catch (Exception e) {
                        Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (arr != null) {
                        // contains() uses equals() on the boxed int, so arr must hold Integer
                        // elements; Long or Short entries never match.
                        if (arr.contains(value)) {
                            Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                            mBluetoothLeService.writeCharacteristic(mNotifyCharacteristic1, valueBytes);
                        } else {
                            Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Without arr, zero and negatives are rejected, and the first character
                        // must be a digit, so input like "+5" parses but is still refused.
                        if (input.getText().toString().length() > 0 && value > 0 && String.valueOf(input.getText().toString().charAt(0)).matches("[0-9]+") ) {
                            Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                            mBluetoothLeService.writeCharacteristic(mNotifyCharacteristic1, valueBytes);
                        } else {
                            Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (type == FLOAT) {
                    float newDevP;
                    try {
                        newDevP = Float.parseFloat(input.getText().toString());

                        float[] values = {Float.parseFloat(input.getText().toString())};

                        byte[] value1 = floatToByte(values);

                        valueBytes = value1;
                        System.out.println("ROBIN: FLOAT: " + newDevP);
                        String x = String.valueOf(newDevP);
                    } catch (Exception e) {
                        Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (arr != null) {
                        // The parsed value is boxed as Float, so arr must hold Float elements;
                        // Double entries such as 1.5 never match 1.5f.
                        if (arr.contains(newDevP)) {
                            Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                            mBluetoothLeService.writeCharacteristic(mNotifyCharacteristic1, valueBytes);
                        } else {
                            Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The minimum applies only when minV is positive. Otherwise zero is
                        // allowed (see the >= 0 check below).
                        if  (minV > 0)
                        {
                            if (newDevP < minV){
                                Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                            } else if (input.getText().toString().length() > 0 && newDevP > 0 && String.valueOf(input.getText().toString().charAt(0)).matches("[0-9]+") ) {
                                Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                                System.out.println("ROBIN BYTE FLOAT ARRAY: " + Arrays.toString(valueBytes));
                                mBluetoothLeService.writeCharacteristic(mNotifyCharacteristic1, valueBytes);
                            } else {
                                Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (input.getText().toString().length() > 0 && newDevP >= 0 && String.valueOf(input.getText().toString().charAt(0)).matches("[0-9]+") ) {
                                Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                                System.out.println("ROBIN BYTE FLOAT ARRAY: " + Arrays.toString(valueBytes));
                                mBluetoothLeService.writeCharacteristic(mNotifyCharacteristic1, valueBytes);
                            } else {
                                Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                }
            }
        });

        dialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // canceled.
                    }
                });

        dialog.setCancelable(false);

        dialog.show();


    }

    /**
     * Lets the user pick an owner, looks up its ID on serialExecutor, then loads data on the UI
     * thread.
     */
    public void chooseOwner(Context context) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        System.out.println("ROBIIIIIIIIIIIIIIIIIIIIIIN");
        builder1.setTitle("Choose database.");
        LinearLayout layout = new LinearLayout(DeviceDatabaseActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final Spinner ownerSpin= new Spinner(DeviceDatabaseActivity.this, null, android.R.style.Widget_Spinner, Spinner.MODE_DROPDOWN);

        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(DeviceDatabaseActivity.this,android.R.layout.simple_spinner_dropdown_item,ownerList);
        ownerSpin.setAdapter(arrayAdapter);


        ownerSpin.setLayoutParams(lp);
        layout.addView(ownerSpin);

        builder1.setView(layout);
        builder1.setPositiveButton("Confirm",  new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // With an empty list nothing is selected; the dialog still closes on Confirm but
                // getData is not called.
                if (ownerSpin.getSelectedItem() != null) {

                    ownerName = ownerSpin.getSelectedItem().toString();

                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // If the lookup throws, ownerID keeps its previous value.
                                ownerID = db.ownerDao().getOwnerIDByName(ownerName);
                            } catch (Exception e){

                            } finally {
                                // In finally so getData runs and the dialog is dismissed even when
                                // the lookup failed.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getData();
                                        dialog.dismiss();

                                    }
                                });
                            }

                        }
                    });

                }
            }
        });

        builder1.setCancelable(false);
        builder1.show();

    }
}
