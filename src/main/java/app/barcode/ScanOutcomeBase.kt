package app.barcode

import org.lansaria.access.key.Key

/**
 * What the main screen shows for the keys: no keys at all, a default key that has to be chosen
 * again, or the selected default key (empty when none is set).
 */
sealed class ScanOutcomeBase

object NoKeysState : ScanOutcomeBase()

object KeyNotFound : ScanOutcomeBase()

class SelectedKeyState(val key: Key? = null) : ScanOutcomeBase()
