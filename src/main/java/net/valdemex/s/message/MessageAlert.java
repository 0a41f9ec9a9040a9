package net.valdemex.s.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;

import net.valdemex.s.R;
import net.valdemex.s.browser.MainWeb;

import app.util.AppUtil;

/**
 * Shows a pushType "1" message over whatever is on screen. "View" opens the message link in
 * MainWeb the way its notification does and removes that notification; "close" only finishes.
 */
public class MessageAlert extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_alert);
        showMessage(getIntent());
    }

    /**
     * Started with SINGLE_TOP, so a later push reaches an open alert here and replaces what it shows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMessage(intent);
    }

    private void showMessage(final Intent intent) {
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvMessage = findViewById(R.id.tvMessage);
        ImageView ivImage = findViewById(R.id.ivImage);
        tvTitle.setText(intent.getStringExtra("Title"));
        tvMessage.setText(intent.getStringExtra("Message"));

        // Relative image paths are on the push server, as in the notice list.
        String imageUrl = intent.getStringExtra("ImageUrl");
        if (imageUrl != null && !"".equals(imageUrl)) {
            if (!imageUrl.startsWith("http")) {
                imageUrl = AppUtil.getServerUrl(this) + imageUrl;
            }
            ivImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(imageUrl).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }

        Button btnView = findViewById(R.id.btnView);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same extras as the notification's tap: MainWeb loads target_url and confirms seq_no.
                Intent webIntent = new Intent(MessageAlert.this, MainWeb.class);
                webIntent.putExtra("from", "message");
                webIntent.putExtra("target_url", intent.getStringExtra("MsgPath"));
                webIntent.putExtra("seq_no", intent.getStringExtra("SeqNo"));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(webIntent);

                String notiId = intent.getStringExtra("NotiId");
                if (notiId != null && !"".equals(notiId)) {
                    NotificationManagerCompat.from(MessageAlert.this).cancel(Integer.parseInt(notiId));
                }
                finish();
            }
        });

        Button btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
