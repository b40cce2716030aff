package org.thoughtcrime.securesms.maps

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.appbar.MaterialToolbar
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R

/**
 * Picks a place and returns it as [AddressData] under [ADDRESS] (stands in for the host's map
 * picker: no map library is served here, so the place is written as an address and coordinates).
 * The fields open at the "latitude" / "longitude" the caller passes, when it passes them.
 */
class PlacePickerActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_place_picker_business)

    val toolbar: MaterialToolbar = findViewById(R.id.place_picker_toolbar)
    val address: EditText = findViewById(R.id.place_picker_address)
    val latitude: EditText = findViewById(R.id.place_picker_latitude)
    val longitude: EditText = findViewById(R.id.place_picker_longitude)
    val select: Button = findViewById(R.id.place_picker_select)

    toolbar.setNavigationOnClickListener { finish() }

    (intent.extras?.get(LATITUDE) as? Double)?.let { latitude.setText(it.toString()) }
    (intent.extras?.get(LONGITUDE) as? Double)?.let { longitude.setText(it.toString()) }

    fun picked(): AddressData? {
      val lat = latitude.text.toString().toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
      val lng = longitude.text.toString().toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
      return AddressData(lat, lng, address.text.toString().trim().ifEmpty { null })
    }

    select.isEnabled = picked() != null
    latitude.doAfterTextChanged { select.isEnabled = picked() != null }
    longitude.doAfterTextChanged { select.isEnabled = picked() != null }

    select.setOnClickListener {
      val place = picked() ?: return@setOnClickListener
      setResult(Activity.RESULT_OK, Intent().putExtra(ADDRESS, place))
      finish()
    }
  }

  companion object {
    const val ADDRESS = "ADDRESS"
    private const val LATITUDE = "latitude"
    private const val LONGITUDE = "longitude"
  }
}
