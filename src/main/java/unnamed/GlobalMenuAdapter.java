/*
 * Fills a list with menu rows of a label and an icon, one for each MenuItem, and reuses rows
 * through a holder kept in the view tag. Each icon URL is the decrypted base string followed by
 * the package name and ".png", loaded through the given ImageLoader. A tap starts a
 * ClickCountTask, which sends the package name to a SOAP service in the background, and then opens
 * the market details page for that package through the static context.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GlobalMenuAdapter extends ArrayAdapter {

    ImageLoader imageLoader;
    /**
     * Static, so every instance shares it, and each new adapter replaces it. Click handlers use
     * the context of the most recently built adapter.
     */
    private static Context appContext;

    /**
     * Rows come from items, drawn with the context's inflater; the icons load through imageLoader
     * and a tap starts the store page from the context.
     */
    protected GlobalMenuAdapter(Context context, ImageLoader imageLoader, List<MenuItem> items) {
        // The resource id is 0 because getView inflates its own layout.
        super(context, 0);
        appContext = context;
        this.imageLoader = imageLoader;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    private LayoutInflater inflater;
    private List<MenuItem> items;

    public MenuItem getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuViewHolder holder;
        // A new row is inflated only when there is no view to reuse. Its child lookups are cached
        // in a MenuViewHolder stored as the view's tag, and a reused view gets them back from that
        // tag.
        if (convertView == null) {
            holder = new MenuViewHolder();

            convertView = inflater.inflate(R.layout.item_global_menu, parent, false);

            holder.group = (LinearLayout) convertView.findViewById(R.id.llGroup);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.label = (CustomTextView) convertView.findViewById(R.id.tvLabel);

            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        final MenuItem item = getMenuItem(position);
        holder.label.setText(item.label);
        // The icon URL is the decrypted base string plus the package name plus ".png".
        imageLoader.displayImage(Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B1FB10A3E9CFDAFE961BE1E86FA70DA4FEAE8A515268E0A2513E56DD8D255B36E")
                + item.packageName + ".png", holder.icon);
        holder.group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + item.packageName));

                // The count task is started before the store page opens, and nothing waits for its
                // result.
                new ClickCountTask(item.packageName).execute(new Void[0]);
                appContext.startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    class MenuViewHolder {
        LinearLayout group;
        ImageView icon;
        CustomTextView label;

        private MenuViewHolder() {
        }
    }

    public static class MenuItem {
        public String label;
        public String packageName;
        public int sortOrder;

        private MenuItem() {
        }

        public MenuItem(String label, String packageName, int sortOrder) {
            this.label = label;
            this.packageName = packageName;
            this.sortOrder = sortOrder;
        }
    }

    /**
     * A raw AsyncTask. doInBackground passes its parameters to sendClickCount.
     */
    static class ClickCountTask extends AsyncTask {

        /**
         * A policy that permits everything; sendClickCount sets it on the thread that runs the
         * task.
         */
        final StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        String packageName;

        public ClickCountTask(String pName) {
            packageName = pName;
        }

        protected String sendClickCount(Void... arg0) {
            StrictMode.setThreadPolicy(threadPolicy);
            // The namespace and method name here match the SOAPAction used in call, which is
            // namespace + "/" + method.
            SoapObject request = new SoapObject("ns_songlist", "clickcount_bypackagename");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            PropertyInfo prop = new PropertyInfo();

            prop.setName("packagename");
            prop.setValue(packageName);
            request.addProperty(prop);
            envelope.setOutputSoapObject(request);

            // ksoap2's dotNet flag makes the envelope use the encoding that .NET services expect.
            envelope.dotNet = true;

            try {
                // The endpoint is built from the same encrypted string as the icon URL base.
                HttpTransportSE httpTransport = new HttpTransportSE(Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B1FB10A3E9CFDAFE961BE1E86FA70DA4FEAE8A515268E0A2513E56DD8D255B36E"));
                httpTransport.call("ns_songlist/clickcount_bypackagename", envelope);
            } catch (SocketTimeoutException ex) {

            } catch (IOException | XmlPullParserException ex) {

            }
            // Returns null in every case, and the service's reply is not read.
            return null;

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendClickCount((Void[]) params);
        }
    }
}
