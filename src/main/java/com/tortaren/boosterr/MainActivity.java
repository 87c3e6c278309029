package com.tortaren.boosterr;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The container exists only after setContentView, so the fragment is added after it. A
        // restored activity gets its fragment back from the saved state, so none is added then.
        if (savedInstanceState != null)
            return;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container,new ShopFragment());
        fragmentTransaction.commit();
    }
}
