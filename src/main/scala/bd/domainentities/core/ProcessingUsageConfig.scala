/*
 * Stores and reads the license usage warning settings inside the system data store. Both setters
 * write a map under the usage-config key of the usage store, and the getters read that entry back
 * through a sub-store rooted at it. The threshold getter relies on the mode getter, so the mode
 * decides which default applies.
 */
package bd.domainentities.core

import bd.dataaccess.core.SystemDataStore
import bd.dbentities.core.IData._
import bd.dbentities.core.LPath._
import bd.dbentities.core.UsageAPI.USAGE
import bd.dbentities.core._

class ProcessingUsageConfig(
  systemDataStore: SystemDataStore) {

  private val systemData = systemDataStore.systemData
  private val usageStore = systemData.subDataStore(LPath(USAGE))
  private val usageConfigStore = usageStore.subDataStore(LicenseWarningUsageApi.USAGE_CONFIG)

  def setUsageWarningAndThresholdSetting(warningOption: String, threshold: Int): Unit = {
     usageStore.update(LicenseWarningUsageApi.USAGE_CONFIG, normalize(Map(LicenseWarningUsageApi.WARNING_OPTION_MODE -> warningOption, LicenseWarningUsageApi.USAGE_THRESHOLD -> threshold)))
  }

  def setUsageWarningNoThreshold(warningOption: String): Unit = {
     usageStore.update(LicenseWarningUsageApi.USAGE_CONFIG, normalize(Map(LicenseWarningUsageApi.WARNING_OPTION_MODE -> warningOption)))
  }
  
  /**
   * With nothing stored the mode is percentage, so a fresh store reports percentage mode.
   */
  def getWarningOptionMode: String = {
    usageConfigStore.get(LPath(LicenseWarningUsageApi.WARNING_OPTION_MODE)).getOrElse(
        LicenseWarningUsageApi.PERCENTAGE).toString
  }

  def getUsageThreshold: Int = {
    // Any other mode, such as noWarning, ignores a stored threshold and returns 85; with no stored
    // value, count-based gives 100 and percentage gives 85.
    getWarningOptionMode match {
      case LicenseWarningUsageApi.PERCENTAGE =>
        usageConfigStore.getInt(LPath(LicenseWarningUsageApi.USAGE_THRESHOLD)).getOrElse(
            LicenseWarningUsageApi.DEFAULT_PERCENTAGE_THRESHOLD)
      case LicenseWarningUsageApi.COUNT_BASED =>
        usageConfigStore.getInt(LPath(LicenseWarningUsageApi.USAGE_THRESHOLD)).getOrElse(
            LicenseWarningUsageApi.DEFAULT_COUNT_BASED_THRESHOLD)
      case _ =>
        LicenseWarningUsageApi.DEFAULT_PERCENTAGE_THRESHOLD
    }
  }
}

object LicenseWarningUsageApi {
  val USAGE_CONFIG = "usageConfig"
  val WARNING_OPTION_MODE = "warningOptionMode"
  val USAGE_THRESHOLD = "usageThreshold"
  val DEFAULT_PERCENTAGE_THRESHOLD = 85
  val DEFAULT_COUNT_BASED_THRESHOLD = 100
  val PERCENTAGE = "percentage"
  val COUNT_BASED = "countBased"
  val NO_WARNING = "noWarning"
}
