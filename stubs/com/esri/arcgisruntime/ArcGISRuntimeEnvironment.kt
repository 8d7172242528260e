// Stand-in for ArcGIS Runtime's ArcGISRuntimeEnvironment: holds the license string the app sets.
package com.esri.arcgisruntime

object ArcGISRuntimeEnvironment {

    var licenseKey: String? = null
        private set

    /**
     * This stub stores the key without checking it, whereas ArcGIS Runtime's setLicense validates
     * it and returns a LicenseResult.
     */
    @JvmStatic
    fun setLicense(licenseKey: String) {
        this.licenseKey = licenseKey
    }
}
