/*
 * Subclass of BillingService that adds nothing; the tab screen creates instances of it.
 */
package com.dalvera.poikilia.TravelThurrock;

import com.dalvera.poikilia.billing.BillingService;

public class TravelThurrockBillingService extends BillingService {
}
