/*
 * Hosts the settings screen as three swipeable pages under a tab strip. FragmentStateAdapter
 * builds each page's fragment on demand from its position, and TabLayoutMediator names each tab
 * from titoli by the same position.
 */
package it.garritro.prenotofacile

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Settings: one tab for each of RtFiscaleFragment, DocCommercialeFragment and PosBancarioFragment,
 * which read the "piva" extra of this activity's intent.
 */
class ImpostazioniActivity : AppCompatActivity() {

    /**
     * Index order is page order: createFragment must return the matching fragment, and the list's
     * size sets the page count.
     */
    private val titoli = listOf("RT Fiscale", "Documento Commerciale", "POS Bancario")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_impostazioni)

        supportActionBar?.title = "Impostazioni"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = titoli.size

            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> RtFiscaleFragment()
                1 -> DocCommercialeFragment()
                else -> PosBancarioFragment()
            }
        }
        // attach must come after the adapter is set, because the mediator builds its tabs from the
        // adapter's items.
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabLayout), viewPager) { tab, position ->
            tab.text = titoli[position]
        }.attach()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
