/*
 * Pairs a CMS Recipient with the RecipientId used to identify it.
 */
package com.valtano.lib.core.cms;

import org.spongycastle.cms.Recipient;
import org.spongycastle.cms.RecipientId;

public abstract interface RecipientProvider
{
  public abstract RecipientId getRecipientId();

  public abstract Recipient getRecipient();
}
