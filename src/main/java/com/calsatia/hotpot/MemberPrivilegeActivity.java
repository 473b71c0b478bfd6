/*
 * Puts a PrivilegeFragment built with the member argument into the container and implements that
 * fragment's listener. A selected PackPrivilege is stored as a Serializable under the data key and
 * handed to ViewPrivilege. The up arrow closes the screen.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts the member privilege list on its own screen. A row opens ViewPrivilege the same way
 * Main.SelectPrivilege does.
 */
public class MemberPrivilegeActivity extends Activity implements PrivilegeFragment.PrivilegeFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_privilege);

        // Replaced on every create, the restored PrivilegeFragment included.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, PrivilegeFragment.newInstance("member"))
                .commit();

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void SelectPrivilege(PackPrivilege data) {
        // ViewPrivilege has to read the extra under the same data key, so the key must change in
        // both places together.
        Intent intent = new Intent(this, ViewPrivilege.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
