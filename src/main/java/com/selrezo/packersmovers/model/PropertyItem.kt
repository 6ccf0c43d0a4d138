/*
 * Empty property model, marked Serializable so instances fit into Bundles.
 */
package com.selrezo.packersmovers.model

import java.io.Serializable

class PropertyItem : Serializable
