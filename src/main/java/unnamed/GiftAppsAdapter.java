package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import daily.tools.anniversaryvideo.maker.R;

import java.util.ArrayList;

/**
 * The suggested apps: label and icon per row, as GlobalMenuAdapter draws its menu. A tap sends the
 * click count and opens the app's store page.
 */
public class GiftAppsAdapter extends RecyclerView.Adapter<GiftAppsAdapter.AppViewHolder> {

    Context context;
    ImageLoader imageLoader;
    ArrayList<GlobalMenuAdapter.MenuItem> items = new ArrayList<>();

    public GiftAppsAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * The given list replaces the current one by reference, and every row is redrawn.
     */
    public void setItems(ArrayList<GlobalMenuAdapter.MenuItem> apps) {
        items = apps;
        notifyDataSetChanged();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_gift_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // item is final so the click listener below can capture the item for this position.
        final GlobalMenuAdapter.MenuItem item = items.get(position);
        holder.label.setText(item.label);
        // The same icon address as GlobalMenuAdapter: the decrypted prefix, the package, ".png".
        imageLoader.displayImage(Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B1FB10A3E9CFDAFE961BE1E86FA70DA4FEAE8A515268E0A2513E56DD8D255B36E")
                + item.packageName + ".png", holder.icon);
        // A new listener is set on every bind, so a recycled row opens the app it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + item.packageName));

                // The count task is started before the store page opens, so the click is reported
                // even when the user leaves the app.
                new GlobalMenuAdapter.ClickCountTask(item.packageName).execute(new Void[0]);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.ivGiftAppIcon);
            label = (TextView) itemView.findViewById(R.id.tvGiftAppLabel);
        }
    }
}
