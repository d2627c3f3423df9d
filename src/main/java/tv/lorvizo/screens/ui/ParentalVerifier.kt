/*
 * Forwards a PIN to the parental receiver and returns its verify result.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Parental

class ParentalVerifier(val receiver: Parental) {

    suspend operator fun invoke(pin: String): String? {
        return receiver.verify(pin)
    }
}
