/*
 * Holds typed references to the views of the recharge screen's layout, found once when the binding
 * is built. Callers get one through inflate, which creates the view tree, or through bind, which
 * wraps a tree that already exists. Both paths end in the private constructor. The fields cover
 * the country picker, the number, email and text inputs with their errors, the promotions slider
 * and the fast recharge list.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.hablacuba.ui.R

/** The view binding of res/layout/fragment_recharge_now.xml, in the shape view binding generates. */
class FragmentRechargeNowBinding private constructor(val root: ScrollView) {
    /**
     * Every lookup runs at construction. If the layout lacks one of these ids, findViewById
     * returns null and the non-null property throws at that point rather than at first use.
     */
    val bulletsLayout: TabLayout = root.findViewById(R.id.bullets_layout)
    val continueButton: MaterialButton = root.findViewById(R.id.continue_button)
    val numberEmailLayout: ConstraintLayout = root.findViewById(R.id.number_email_layout)
    val offlineText: TextView = root.findViewById(R.id.offline_text)
    val pager: ViewPager2 = root.findViewById(R.id.pager)
    val productSelector: LinearLayout = root.findViewById(R.id.product_selector)
    val promotionsCard: CardView = root.findViewById(R.id.promotions_card)
    val rechargeEmail: EditText = root.findViewById(R.id.recharge_email)
    val rechargeEmailError: TextView = root.findViewById(R.id.recharge_email_error)
    val rechargeError: TextView = root.findViewById(R.id.recharge_error)
    /**
     * Holds the number without its calling code, which sits in rechargeNumberPrefix as a plus sign
     * and digits, such as +53.
     */
    val rechargeNumber: EditText = root.findViewById(R.id.recharge_number)
    val rechargeNumberContactsIcon: ImageButton = root.findViewById(R.id.recharge_number_contacts_icon)
    val rechargeNumberPrefix: TextView = root.findViewById(R.id.recharge_number_prefix)
    val rechargeText: EditText = root.findViewById(R.id.recharge_text)
    val rnCountryContainer: ConstraintLayout = root.findViewById(R.id.rn_country_container)
    val rnCountryFlag: ImageView = root.findViewById(R.id.rn_country_flag)
    val rnCountryName: TextView = root.findViewById(R.id.rn_country_name)
    val rnFastRechargeContainer: RelativeLayout = root.findViewById(R.id.rn_fast_recharge_container)
    val rnFastRechargeList: RecyclerView = root.findViewById(R.id.rn_fast_recharge_list)
    val rnLoadingText: TextView = root.findViewById(R.id.rn_loading_text)
    val rnPromoArrow: ImageView = root.findViewById(R.id.rn_promo_arrow)
    val rnPromotionsDivider: View = root.findViewById(R.id.rn_promotions_divider)
    val rnPromotionsLabel: TextView = root.findViewById(R.id.rn_promotions_label)
    val rnPromotionsSlider: LinearLayout = root.findViewById(R.id.rn_promotions_slider)
    val rnSpinner: ProgressBar = root.findViewById(R.id.rn_spinner)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentRechargeNowBinding {
            // Inflating with attach false returns the ScrollView itself, which bind needs.
            // Attaching here would return the parent instead.
            val root = inflater.inflate(R.layout.fragment_recharge_now, parent, false)
            if (attachToParent) {
                // With a null parent, attachToParent has no effect.
                parent?.addView(root)
            }
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View) = FragmentRechargeNowBinding(rootView as ScrollView)
    }
}
