/*
 * Dialog that asks for an unlock code for one chart set and starts the activation task with it.
 * newInstance stores the activation URL and file path as string arguments, onCreate reads them
 * back, and onCreateView shows the set's name and wires the submit and cancel buttons.
 */
package de.taldevan.marinenavigator;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import de.taldevan.marinenavigator2serial.R;

public class ChartSetActivationFragment extends DialogFragment{

    private static final String TAG = ChartSetActivationFragment.class.getName();
    private String activationUrl;
    private String chartSetPath;

    /**
     * The arguments are stored as strings in a Bundle, so they come back when the fragment is
     * recreated.
     */
    public static ChartSetActivationFragment newInstance(URL activationUrl, File chartSetPath){
        ChartSetActivationFragment f = new ChartSetActivationFragment();

        Bundle args = new Bundle();
        args.putString("activation_url", activationUrl.toString());
        args.putString("chart_set_file_path", chartSetPath.getPath());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null) {
            activationUrl = getArguments().getString("activation_url");
            chartSetPath = getArguments().getString("chart_set_file_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.getDialog().setTitle("Chart Set Activation");
        View view = inflater.inflate(R.layout.fragment_activate_chart_set_web, container,false);

        TextView t = (TextView) view.findViewById(R.id.chartSetName);
        String chartSetName  = new File(chartSetPath).getName();
        // Shows the file name up to its first dot, e.g. "baltic.v2.zip" shows "baltic".
        t.setText(chartSetName.substring(0,chartSetName.indexOf('.')));

        final Button submitButton = (Button)view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ChartSetActivationTask.ActivationParams p = new ChartSetActivationTask.ActivationParams();
                try {
                    p.url = new URL(activationUrl);
                    p.file = new File(chartSetPath);

                    EditText unlockCodeInput = (EditText)getView().findViewById(R.id.unlockCode);
                    String unlockCode = unlockCodeInput.getText().toString();
                    // Codes shorter than 8 characters only show a toast and leave the dialog open
                    // for another try.
                    if(unlockCode.length()>= 8){
                        p.unlockCode = unlockCode;

                        // Activation runs in the task; the dialog closes right after starting it,
                        // without waiting for a result.
                        new ChartSetActivationTask(getActivity()).execute(p);

                        dismiss();
                    }
                    else
                        Toast.makeText(getContext(), "unlock code too short", Toast.LENGTH_LONG).show();
                }
                catch(MalformedURLException e){
                    // A malformed URL leaves nothing to retry here, so the error is logged, shown
                    // with the URL, and the dialog closes.
                    Log.e(TAG, "wrong activation url");
                    Toast.makeText(getContext(), "wrong activation url "+activationUrl+" - please contact provider of chart set", Toast.LENGTH_LONG).show();
                    dismiss();
                }
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
