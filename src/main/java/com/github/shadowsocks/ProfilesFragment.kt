/*
 * Lists stored nodes in a RecyclerView inside MainActivity, optionally filtered to one country
 * passed as a fragment argument. The rows are rebuilt from ProfileManager on every PageCallback
 * callBack, so a list that arrives later still shows. Tapping a row switches Core to that node,
 * saves its country under "country" and returns to MainFragment.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.utils.AreaConstant
import com.github.shadowsocks.utils.SPUtils

/**
 * Node list: every stored node, or only one country's when opened through forCountry. Tapping a
 * node selects it, remembers its country and returns to the home screen.
 */
class ProfilesFragment : ToolbarFragment() {
    companion object {
        private const val KEY_COUNTRY = "country"

        /**
         * Arguments survive recreation, so the country filter still holds after the fragment is
         * restored.
         */
        fun forCountry(country: String) = ProfilesFragment().apply { arguments = bundleOf(KEY_COUNTRY to country) }
    }

    private lateinit var list: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.layout_profiles, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.profiles)
        // Both this and select cast the activity, so the fragment only works when hosted in
        // MainActivity.
        toolbar.setNavigationOnClickListener { (activity as MainActivity).displayFragment(MainFragment()) }
        list = view.findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        // Fills the list at once with whatever ProfileManager holds now.
        callBack("progress")
    }

    // The node list may arrive from the server after the fragment is shown, so every callback
    // rebuilds the rows from ProfileManager.
    override fun callBack(type: String?) {
        // Callbacks can come before the view exists or after it is gone, when list is not usable.
        if (view == null) return
        val country = arguments?.getString(KEY_COUNTRY)
        // Example: country "jp" keeps only nodes whose countryIcon is "jp"; with no argument every
        // node shows. A new adapter is set each time rather than notifying the old one.
        list.adapter = ProfilesAdapter(ProfileManager.getAllProfiles().filter { country == null || it.countryIcon == country })
    }

    private fun select(profile: Profile) {
        Core.switchProfile(profile.id)
        // apply saves to disk in the background, but the new value is readable at once.
        SPUtils.getInstance().apply("country", profile.countryIcon)
        (activity as MainActivity).displayFragment(MainFragment())
    }

    private inner class ProfilesAdapter(val profiles: List<Profile>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = profiles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_profile_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val profile = profiles[position]
            // A countryIcon missing from areaIconMap shows R.color.white in place of a flag.
            holder.itemView.findViewById<ImageView>(R.id.img_icon)
                .setImageResource(AreaConstant.areaIconMap[profile.countryIcon] ?: R.color.white)
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = profile.formattedName
            holder.itemView.setOnClickListener { select(profile) }
        }
    }
}
