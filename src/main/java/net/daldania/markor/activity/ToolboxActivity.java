/*
 * Shows a toolbox screen whose four buttons each launch a helper activity; launch() starts it from
 * another activity and does nothing when given null.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import net.daldania.markor.R;

public class ToolboxActivity extends MarkorBaseActivity {

    public static void launch(@Nullable Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ToolboxActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbox);
        // The layout's toolbar becomes the action bar, so getSupportActionBar below returns it.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbox__toolbar));

        ActionBar ab = getSupportActionBar();
        // Title and up arrow are set only when an action bar exists.
        if (ab != null) {
            ab.setTitle(R.string.browser_bottom_toolbox);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        //shortcut to WeChat writing assistant
        findViewById(R.id.toolbox__wechat_writing_assistant).setOnClickListener(v -> {
            WechatWritingAssistantActivity.launch(this);
        });

        //shortcut to Markdown mind map helper
        findViewById(R.id.toolbox__markdown_mindmap).setOnClickListener(v -> {
            MarkdownMindMapActivity.launch(this);
        });

        //shortcut to Mermaid-to-image helper
        findViewById(R.id.toolbox__mermaid_to_image).setOnClickListener(v -> {
            MermaidToImageActivity.launch(this);
        });

        //shortcut to math formula assistant
        findViewById(R.id.toolbox__math_formula_assistant).setOnClickListener(v -> {
            MathFormulaAssistantActivity.launch(this);
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this screen, returning to whatever activity lies below it;
        // other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
