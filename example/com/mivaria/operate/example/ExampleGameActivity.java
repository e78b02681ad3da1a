package com.mivaria.operate.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;

/**
 * An example game: it starts the SDK when it is created and ends it when it is destroyed; the
 * API base comes with the intent.
 */
public class ExampleGameActivity extends Activity {

    public static final String EXTRA_API_BASE = "apiBase";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText("example game");
        setContentView(game);
        TheeOperate.start(this, new TheeOperate.Options()
                        .gameId("1001")
                        .portrait(false)
                        .apiBase(getIntent().getStringExtra(EXTRA_API_BASE)),
                result -> System.out.println("init callback: " + result));
    }

    @Override
    protected void onDestroy() {
        TheeOperate.destroy(this);
        super.onDestroy();
    }
}
