/*
 * Opens the identity flow as the driver, reusing the shared production identity activity.
 */
package app.brivevan.driver

import app.brivevan.production.IdentityRole
import app.brivevan.production.mobile.ProductionIdentityActivity

class MainActivity : ProductionIdentityActivity() {
    override val identityRole get() = IdentityRole.DRIVER
}
