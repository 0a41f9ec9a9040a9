/*
 * Fills a detail screen from the starting intent's extras: title, date and contents go into text
 * views, and the image and link button appear only when their extras are non-empty. Only the link
 * button sets a result before finishing. The toolbar back arrow just finishes, so the caller then
 * gets no link. The toolbar's own title is cleared, and the heading is shown in tvTitle, tinted
 * like the back arrow.
 */
package net.valdemex.app.notice;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import net.valdemex.s.R;

/**
 * Shows one notice of NoticeReceiveList. When the notice has a link, its button returns the link
 * as RESULT_OK with "msg_path", which NoticeReceiveList hands on as "link".
 */
public class NoticeDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail);

        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_bgcolor));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Cleared so the action bar's default title does not show next to tvTitle.
        getSupportActionBar().setTitle(null);

        ImageButton ibPrev = findViewById(R.id.ibPrev);
        ibPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setResult, so the starting activity receives RESULT_CANCELED
                // and no intent.
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.notice_title2));
        // The back arrow is tinted to the action bar text color so that it matches tvTitle.
        Drawable drawableBack = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawableBack.setTint(getResources().getColor(R.color.action_bar_textcolor));
        ibPrev.setBackground(drawableBack);
        tvTitle.setTextColor(getResources().getColor(R.color.action_bar_textcolor));

        Intent intent = getIntent();
        ((TextView)findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        ((TextView)findViewById(R.id.date)).setText(intent.getStringExtra("new_date"));
        ((TextView)findViewById(R.id.contents)).setText(intent.getStringExtra("contents"));

        // The list already made msg_image a full URL, or null when the notice has none.
        ImageView image = findViewById(R.id.image);
        String msgImage = intent.getStringExtra("msg_image");
        // Null and "" both hide the view with GONE, so the layout leaves no empty space for a
        // missing image.
        if (msgImage != null && !"".equals(msgImage)) {
            Glide.with(this).load(msgImage).into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        // Declared final so the click listener below can capture it.
        final String msgPath = intent.getStringExtra("msg_path");
        Button btnLink = findViewById(R.id.btnLink);
        if (msgPath != null && !"".equals(msgPath)) {
            btnLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent result = new Intent();
                    result.putExtra("msg_path", msgPath);
                    // The result must be set before finish() to reach the activity that started
                    // this one.
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        } else {
            // Without a link the button is removed rather than left doing nothing.
            btnLink.setVisibility(View.GONE);
        }
    }
}
