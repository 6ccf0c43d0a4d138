package com.selrezo.packersmovers.utilities

import com.selrezo.packersmovers.R

/**
 * The sign-up screen's texts and picture for each calling page.
 * [imageId] -1 means no picture from the resources; then [imageUrl], if any, is loaded.
 */
enum class LoginSingupEnums(val from: String, val heading: String, val subHeading: String, val callToAction: String,
                            val whatsappStr: String, val imageId: Int = -1, val imageUrl: String? = null) {
    DEFAULT("default", "Sign up or log in", "Book trusted packers and movers", "Continue",
            "Get booking updates on WhatsApp", R.drawable.placeholder),
    HOOD_SELLER("hoodSeller", "Welcome, partner", "Log in to manage your services", "Continue",
            "Get new leads on WhatsApp"),
    POST_YOUR_PROPERTY("postYourProperty", "Post your property", "Verify your number to publish the listing",
            "Verify and post", "Get buyer enquiries on WhatsApp", R.drawable.placeholder)
}
