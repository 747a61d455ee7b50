package com.jalvolia.android.utils

object CurrencyHelper {

    /**
     * Groups the digits the Indian way (last three, then pairs) behind the rupee sign:
     * 100000 gives "₹1,00,000" and 1503 gives "₹1,503".
     */
    fun formatIndianCurrencyWithSymbol(amount: Int): String {
        val digits = kotlin.math.abs(amount.toLong()).toString()
        val grouped = if (digits.length <= 3) {
            digits
        } else {
            val head = digits.dropLast(3)
            head.reversed().chunked(2).joinToString(",").reversed() + "," + digits.takeLast(3)
        }
        return (if (amount < 0) "-₹" else "₹") + grouped
    }
}
