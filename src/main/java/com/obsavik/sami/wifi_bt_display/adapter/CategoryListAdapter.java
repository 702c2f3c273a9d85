/*
 * Binds a list of order lines to rows showing name, quantity, unit price, line total, an optional
 * discount line, an optional seller line and nested component rows. The row at DataShare.newId is
 * highlighted. Totals are computed with Decimal as price times quantity, reduced by a fixed amount
 * or a percentage depending on the line's discount type.
 */
package com.obsavik.sami.wifi_bt_display.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsavik.sami.wifi_bt_display.R;
import com.obsavik.sami.wifi_bt_display.model.CategoryItems;
import com.obsavik.sami.wifi_bt_display.model.DataShare;

import java.util.List;

import no.obsavik.mobile.pos.data.Decimal;
import no.obsavik.mobile.pos.data.Discount;

public class CategoryListAdapter extends BaseAdapter {

   private LayoutInflater inflater;
   private List<CategoryItems> items;
   private Context context;

   public CategoryListAdapter(Context context) {
      inflater = LayoutInflater.from(context);
      this.context = context;
   }

   /**
    * Stores the list reference as given and does not call notifyDataSetChanged, so the caller has
    * to refresh the list after changing it.
    */
   public void setItems(List<CategoryItems> posLines) {
      this.items = posLines;
   }

   @Override
   public int getCount() {
      return items == null ? 0 : items.size();
   }

   @Override
   public Object getItem(int position) {
      // Always returns null, because getView reads rows directly from items by position.
      return null;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View view = convertView;
      // Each row is inflated once and then reused, with its child views cached in a holder kept as
      // the row tag. Every text and visibility is set on each bind, because a reused row keeps
      // whatever the previous position left.
      if (view == null) {
         view = inflater.inflate(R.layout.list_item_category, null);
         holder = new ViewHolder();

         holder.itemName = view.findViewById(R.id.name_of_item);
         holder.itemPrice = view.findViewById(R.id.price_of_item);
         holder.quantity = view.findViewById(R.id.text_qtx);
         holder.price = view.findViewById(R.id.price);
         holder.componentsLayout = view.findViewById(R.id.llLineComponents);
         holder.discountLine = view.findViewById(R.id.llLineDiscount);
         holder.sellerLine = view.findViewById(R.id.llLineSeller);
         holder.discount = view.findViewById(R.id.tvDiscount);
         holder.discountAmount = view.findViewById(R.id.tvDiscountAmount);
         holder.discountPercent = view.findViewById(R.id.tvDiscountPercent);
         holder.sellerName = view.findViewById(R.id.tvSellerName);
         view.setTag(holder);
      } else {
         holder = (ViewHolder) view.getTag();
      }

      // Colored highlighted item
      if (position == DataShare.newId) {
         // Both branches set the background because a recycled row may still carry the highlight.
         view.setBackgroundColor(context.getResources().getColor(R.color.updated_product_list)); // Sets the color for the updated item in the list
      } else {
         view.setBackgroundColor(Color.WHITE); // Sets the color for the rest of the items in the list
      }

      // The gross amount is unit price times quantity; for example, price 12.50 and quantity 2
      // give 25.00.
      float m_qty = items.get(position).m_qty;
      Decimal m_price = Decimal.valueOf(items.get(position).m_price);
      Decimal m_amount = m_price.multiply(Decimal.valueOf(m_qty));

      holder.itemName.setText(items.get(position).m_name);
      holder.quantity.setText(String.format("%.02f", m_qty));
      holder.price.setText(m_price.toString());

      Decimal m_discountPercent = Decimal.valueOf(items.get(position).m_discount_percent);
      // The fixed discount is made non-negative so that subtracting it always lowers the total; it
      // is shown later with a leading minus.
      Decimal m_discountAmount = Decimal.valueOf(items.get(position).m_discount_amount).abs();
      // A discount of either type is applied only when the percent is non-zero. With a zero
      // percent the gross amount is shown and the discount line is hidden but keeps its space.
      if (m_discountPercent.isZero()) {
         holder.discountLine.setVisibility(View.INVISIBLE);
         holder.itemPrice.setText(m_amount.toString());
      } else {
         // Type 1 subtracts the fixed amount, so 25.00 minus 5.00 gives 20.00. Type 0 subtracts
         // what Discount.calculateAmount derives from the percent, and any other type leaves the
         // gross amount.
         if (items.get(position).m_discount_type == 1) {
            m_amount = m_amount.subtract(m_discountAmount);
         } else if (items.get(position).m_discount_type == 0) {
            m_amount = m_amount.subtract(Discount.calculateAmount(m_amount, m_discountPercent));
         }
         holder.discountLine.setVisibility(View.VISIBLE);
         holder.discountPercent.setText(m_discountPercent.toString() + " %");
         holder.itemPrice.setText(m_amount.toString());
      }

      if (!TextUtils.isEmpty(items.get(position).m_sellername)) {
         holder.sellerLine.setVisibility(View.VISIBLE);
         holder.sellerName.setText("<" + items.get(position).m_sellername + ">");
         // When a seller line is shown, a zero-percent discount line is collapsed with GONE
         // instead of only being hidden.
         if (m_discountPercent.isZero()) {
            holder.discountLine.setVisibility(View.GONE);
         }  else {
            holder.discountLine.setVisibility(View.VISIBLE);
         }
      } else {
         holder.sellerLine.setVisibility(View.GONE);
         holder.sellerName.setText("");
      }

      if (items.get(position).m_components != null && items.get(position).m_components.size() > 0) {
         holder.componentsLayout.setVisibility(View.VISIBLE);
         // Old component rows are cleared first because a recycled row may still hold those of
         // another line.
         holder.componentsLayout.removeAllViews();
         if (items.get(position).m_discount_percent == 0) {
            holder.discountLine.setVisibility(View.GONE);
         } else {
            holder.discountLine.setVisibility(View.VISIBLE);
         }

         // Each component gets a freshly inflated row. For type 1 its total uses the component's
         // own fixed discount, and for type 0 it uses the parent line's percent. Its price is
         // shown with a plus sign only when the component's gross amount is non-zero.
         for (CategoryItems categoryComponentItem : items.get(position).m_components) {

            View componentView = LayoutInflater.from(context).inflate(R.layout.order_line_bundle_item, null);
            TextView component_name_view = componentView.findViewById(R.id.bundle_component_name);
            TextView component_price_view = componentView.findViewById(R.id.bundle_component_price);

            component_name_view.setText(categoryComponentItem.m_name);

            Decimal m_componentAmount = Decimal.valueOf(categoryComponentItem.m_price * categoryComponentItem.m_qty);
            Decimal m_componentDiscountAmount = Decimal.valueOf(categoryComponentItem.m_discount_amount).abs();
            Decimal m_componentTotal = m_componentAmount;
            if (items.get(position).m_discount_type == 1) {
               m_componentTotal = m_componentAmount.subtract(m_componentDiscountAmount);
            } else if (items.get(position).m_discount_type == 0) {
               m_componentTotal = m_componentAmount.subtract(Discount.calculateAmount(m_componentAmount, m_discountPercent));
            }
            if (!m_componentAmount.isZero()) {
               component_price_view.setVisibility(View.VISIBLE);
               component_price_view.setText("+" + m_componentTotal.toString());
            } else {
               component_price_view.setVisibility(View.INVISIBLE);
            }
            holder.componentsLayout.addView(componentView);
         }
      } else {
         holder.componentsLayout.setVisibility(View.GONE);
      }

      // This text is set on every bind, even when the discount line is not visible.
      holder.discountAmount.setText("-" + m_discountAmount.toString());
      return view;
   }

   // View Holder Pattern
   static class ViewHolder {

      /**
       * These fields are filled once per inflated row, and the holder is stored as that row's tag.
       */
      TextView itemName;
      TextView quantity;
      TextView itemPrice;
      TextView price;
      LinearLayout discountLine;
      TextView discount;
      TextView discountPercent;
      TextView discountAmount;
      LinearLayout sellerLine;
      TextView sellerName;
      LinearLayout componentsLayout;
   }
}
