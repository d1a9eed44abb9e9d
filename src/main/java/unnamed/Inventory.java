/*
 * Holds inventory data in two untyped maps. It collects, from the values of skuDetailsMap, the sku
 * of each entry whose itemType equals the requested type.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Inventory {
	Map purchaseMap = new HashMap();
	public Map skuDetailsMap = new HashMap();
	
	Inventory() {
	}
	
	final List getOwnedSkus(String receiptType) {
	      List purchases = new ArrayList();
	      for (Purchase purchase : (Collection<Purchase>) skuDetailsMap.values()) {
	          // No match gives an empty list. Because equals is called on the entry's own type, a
	          // null argument simply matches nothing.
	          if (purchase.itemType.equals(receiptType)) purchases.add(purchase.sku);
	      }
	      return purchases;
    }
}
