/*
 * Looks up a barcode on a line-based TCP server in the background. It connects to the server and
 * port held in Settings, sends one "BARCODE <code>" line and collects the reply lines. Back on the
 * UI thread, it hands the joined text to the fragment. Only the first parameter is used, and with
 * none the task returns null. The fragment receives nothing on failure or cancellation.
 */
package com.brivirel.barcode;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

class AskDbTask extends AsyncTask<String, Void, String>
{
    private MainFragment mFragment;
    private Settings mSettings;

    public AskDbTask(MainFragment fragment, Settings settings)
    {
        mFragment = fragment;
        mSettings = settings;
    }

    @Override
    protected String doInBackground(String... params)
    {
        String ret = null;
        if (params != null && params.length != 0) {
            String barcode = params[0];
            Socket socket = null;
            BufferedReader in = null;
            PrintStream out = null;
            try {
                socket = new Socket(mSettings.server, mSettings.port);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-7"));
                out = new PrintStream(socket.getOutputStream());
                out.println("BARCODE " + barcode);
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                // the reply ends at the first empty line
                while ( ! isCancelled()) {
                    String line = in.readLine();
                    // readLine returns null at end of stream, which isEmpty also treats as the
                    // end, so a server that simply closes the connection also finishes the reply.
                    if (TextUtils.isEmpty(line)) {
                        break;
                    }
                    // CRLF goes only between lines: reply lines "A" and "B" followed by a blank
                    // line give "A\r\nB".
                    if (first) {
                        first = false;
                    } else {
                        sb.append("\r\n");
                    }
                    sb.append(line);
                }
                // A cancelled task returns null even when the reply arrived complete.
                if ( ! isCancelled()) {
                    ret = sb.toString();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                // The streams close before the socket, and each close failure is only logged, so
                // the later closes still run.
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException  e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        // A null result means failure or cancellation, so the fragment is left as it was.
        // Otherwise the result is stored before afterProcessing runs.
        if ( ! isCancelled() && result != null) {
            mFragment.setDbResult(result);
            mFragment.afterProcessing();
        }
    }
}
