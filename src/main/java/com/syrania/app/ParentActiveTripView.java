/*
 * Builds a parent's live-trip screen: a map fills the frame, with a top column (the header and a
 * status card) and an ETA bar at the bottom floating over it. After each layout the view reports
 * through MapInsets how much of the map those overlays cover. updateEta is the only method that
 * changes what is shown. It rewrites the live badge, the freshness line and the ETA texts from a
 * GPS timestamp and an ETA payload. The Message and Call runnables are each wired to two tiles,
 * one in the card and one in the bar.
 */
package com.syrania.app;

import static com.syrania.app.SyraniaViews.row;
import static com.syrania.app.SyraniaViews.text;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class ParentActiveTripView extends FrameLayout {
    /**
     * Lets the host learn, in pixels, how far the top overlay reaches down and how far the bottom
     * overlay reaches up, so the map can keep its content clear of both.
     */
    interface MapInsets {
        void changed(int top, int bottom);
    }
    /**
     * top and bottom are kept so onLayout can measure the overlay edges. The five TextViews are
     * the texts that updateEta rewrites; until then they show placeholder wording.
     */
    private final LinearLayout top; private final LinearLayout bottom;
    private final TextView live; private final TextView updated; private final TextView topEta; private final TextView minutes; private final TextView details;
    private final MapInsets insets;
    /**
     * map, header and availability are added as children, so none may already have a parent. The
     * title, headline, subtitle, driver and route strings are shown as given and never changed
     * afterwards.
     */
    ParentActiveTripView(Context c, View map, View header, View availability, String title, String headline, String subtitle, String driver, String route, Runnable message, Runnable call, MapInsets insets) {
        super(c); this.insets=insets; setBackgroundColor(0xffedf5fa); addView(map, new LayoutParams(-1,-1));
        top=new LinearLayout(c); top.setOrientation(LinearLayout.VERTICAL); top.setPadding(dp(14),dp(8),dp(14),0); top.addView(header,new LinearLayout.LayoutParams(-1,dp(54)));
        LinearLayout card=row(c); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(14),dp(13),dp(10),dp(13)); surface(card,22); card.setTag("active-trip-status");
        // The live badge starts grey; updateEta turns it green only while GPS is fresh.
        LinearLayout statusText=column(); statusText.addView(text(c,title,14,SyraniaViews.NAVY,false)); live=text(c,"Connecting…",10,Color.WHITE,true); live.setPadding(dp(9),dp(4),dp(9),dp(4)); live.setBackground(SyraniaViews.bg(0xff687b92,dp(12),0,0)); LinearLayout.LayoutParams liveLp=new LinearLayout.LayoutParams(-2,-2); liveLp.topMargin=dp(6); liveLp.bottomMargin=dp(8); statusText.addView(live,liveLp); statusText.addView(text(c,headline,19,SyraniaViews.NAVY,true)); TextView etaSub=text(c,subtitle,13,SyraniaViews.MUTED,false); LinearLayout.LayoutParams subLp=new LinearLayout.LayoutParams(-1,-2); subLp.topMargin=dp(3); statusText.addView(etaSub,subLp);
        LinearLayout etaRow=row(c); etaRow.setGravity(Gravity.CENTER_VERTICAL); etaRow.addView(new SyraniaIconView(c,SyraniaIconView.Icon.BUS,SyraniaViews.NAVY),new LinearLayout.LayoutParams(dp(18),dp(18))); topEta=text(c,"Calculating ETA…",13,SyraniaViews.NAVY,true); LinearLayout.LayoutParams topEtaLp=new LinearLayout.LayoutParams(0,-2,1f); topEtaLp.leftMargin=dp(7); etaRow.addView(topEta,topEtaLp); LinearLayout.LayoutParams etaRowLp=new LinearLayout.LayoutParams(-1,-2); etaRowLp.topMargin=dp(13); statusText.addView(etaRow,etaRowLp); updated=text(c,"Waiting for live GPS",10,SyraniaViews.MUTED,false); updated.setPadding(dp(25),dp(4),0,0); statusText.addView(updated); card.addView(statusText,new LinearLayout.LayoutParams(0,-2,1.75f));
        View divider=new View(c); divider.setBackgroundColor(0xffe7edf4); LinearLayout.LayoutParams dividerLp=new LinearLayout.LayoutParams(dp(1),dp(137)); dividerLp.setMargins(dp(9),0,dp(9),0); card.addView(divider,dividerLp);
        LinearLayout driverCol=column(); driverCol.setGravity(Gravity.CENTER_HORIZONTAL); driverCol.addView(availability,new LinearLayout.LayoutParams(dp(56),dp(56))); TextView name=text(c,driver,13,SyraniaViews.NAVY,true); name.setGravity(Gravity.CENTER); LinearLayout.LayoutParams nameLp=new LinearLayout.LayoutParams(-1,-2); nameLp.topMargin=dp(5); driverCol.addView(name,nameLp); TextView role=text(c,route,10,SyraniaViews.MUTED,false); role.setGravity(Gravity.CENTER); driverCol.addView(role);
        LinearLayout actions=row(c); actions.setGravity(Gravity.CENTER); actions.addView(contact("Message",SyraniaIconView.Icon.MESSAGES,message,44),new LinearLayout.LayoutParams(0,dp(48),1)); LinearLayout.LayoutParams callLp=new LinearLayout.LayoutParams(0,dp(48),1); callLp.leftMargin=dp(7); actions.addView(contact("Call",SyraniaIconView.Icon.PHONE,call,44),callLp); LinearLayout.LayoutParams actionsLp=new LinearLayout.LayoutParams(-1,-2); actionsLp.topMargin=dp(9); driverCol.addView(actions,actionsLp); card.addView(driverCol,new LinearLayout.LayoutParams(0,-2,1));
        LinearLayout.LayoutParams topLp=new LinearLayout.LayoutParams(-1,-2); topLp.topMargin=dp(9); top.addView(card,topLp); addView(top,new LayoutParams(-1,-2,Gravity.TOP));
        bottom=row(c); bottom.setTag("active-trip-eta"); bottom.setGravity(Gravity.CENTER_VERTICAL); bottom.setPadding(dp(16),dp(13),dp(12),dp(13)); surface(bottom,21); LinearLayout etaStack=column(); minutes=text(c,"Calculating…",20,SyraniaViews.NAVY,true); etaStack.addView(minutes); etaStack.addView(text(c,"Estimated arrival",12,SyraniaViews.MUTED,false)); details=text(c,"Waiting for live route",10,SyraniaViews.MUTED,false); details.setPadding(0,dp(4),0,0); etaStack.addView(details); bottom.addView(etaStack,new LinearLayout.LayoutParams(0,-2,1.4f)); View vdivider=new View(c); vdivider.setBackgroundColor(0xffe7edf4); LinearLayout.LayoutParams vdividerLp=new LinearLayout.LayoutParams(dp(1),dp(53)); vdividerLp.setMargins(dp(8),0,dp(9),0); bottom.addView(vdivider,vdividerLp); bottom.addView(contact("Message",SyraniaIconView.Icon.MESSAGES,message,56),new LinearLayout.LayoutParams(0,dp(57),.65f)); LinearLayout.LayoutParams bottomCallLp=new LinearLayout.LayoutParams(0,dp(57),.65f); bottomCallLp.leftMargin=dp(8); bottom.addView(contact("Call",SyraniaIconView.Icon.PHONE,call,56),bottomCallLp);
        // The 88dp bottom margin counts toward the bottom inset, because onLayout measures from
        // the bar's top edge down to the view's bottom.
        LayoutParams bottomLp=new LayoutParams(-1,-2,Gravity.BOTTOM); bottomLp.setMargins(dp(12),0,dp(12),dp(88)); addView(bottom,bottomLp);
    }
    private int dp(float v){return SyraniaViews.dp(getContext(),v);} private LinearLayout column(){LinearLayout l=new LinearLayout(getContext());l.setOrientation(LinearLayout.VERTICAL);return l;} private void surface(View v,int r){v.setBackground(SyraniaViews.bg(0xfcffffff,dp(r),0xffe8eff6,dp(1))); v.setElevation(dp(6));}
    /**
     * Builds one tappable icon-and-label tile whose minimum width is given in dp (44 in the card,
     * 56 in the bar). Its accessibility label is the label plus " driver", e.g. "Call driver". The
     * runnable runs on every tap.
     */
    private View contact(String label, SyraniaIconView.Icon icon, Runnable action, int width){LinearLayout c=column(); c.setGravity(Gravity.CENTER); c.setMinimumWidth(dp(width)); SyraniaViews.ripple(c,SyraniaViews.bg(0xffebf6ff,dp(12),0,0),0x22006aff); c.addView(new SyraniaIconView(getContext(),icon,SyraniaViews.BLUE),new LinearLayout.LayoutParams(dp(21),dp(21))); TextView t=text(getContext(),label,10,SyraniaViews.BLUE,false); t.setGravity(Gravity.CENTER); t.setPadding(0,dp(3),0,0); c.addView(t); c.setContentDescription(label+" driver"); c.setOnClickListener(v->action.run()); return c;}
    /**
     * Reports after every layout pass, each value padded by 8dp. For example, in a 1920px-tall
     * view whose bar top sits at 1500, the bottom inset is 420 + dp(8). With a null listener
     * nothing is reported.
     */
    @Override protected void onLayout(boolean changed,int l,int t,int r,int b){ super.onLayout(changed,l,t,r,b); if(insets!=null)insets.changed(top.getBottom()+dp(8),getHeight()-bottom.getTop()+dp(8));}
    void updateEta(JSONObject payload,String id,String run,boolean awaiting,long lastGpsAt,long now){
        // With no GPS fix yet (lastGpsAt ≤ 0), age becomes Long.MAX_VALUE, which is never fresh.
        // Fresh means at most 30 s old, while the wording has its own steps. For example, age
        // 45000 gives "GPS delayed" with "Updated 45 sec ago", and age 125000 gives "Updated 2 min
        // ago".
        long age=lastGpsAt>0?Math.max(0,now-lastGpsAt):Long.MAX_VALUE; boolean fresh=age<=30000L; live.setText(fresh?"● LIVE":lastGpsAt>0?"GPS delayed":"Connecting…"); live.setBackground(SyraniaViews.bg(fresh?0xff14bc55:0xff687b92,dp(12),0,0)); String freshness=lastGpsAt<=0?"Waiting for live GPS":age<15000?"Updated just now":age<60000?"Updated "+(age/1000)+" sec ago":"Updated "+(age/60000)+" min ago"; updated.setText(freshness);
        // Shows a dash and placeholder text when the driver is returning later, GPS is stale, or
        // the payload is absent, unavailable, for another child or run, or computed more than 120
        // s ago. A missing computedAt reads as 0, which always counts as too old. id and run are
        // dereferenced here, so they must be non-null.
        if(awaiting||!fresh||payload==null||!payload.optBoolean("available")||!id.equals(payload.optString("childId"))||!run.equals(payload.optString("runId"))||now-payload.optLong("computedAt",0)>120000){minutes.setText("—");minutes.setTextSize(26);topEta.setText(awaiting?"Returning later":fresh?"Calculating ETA…":"Waiting for GPS");details.setText(awaiting?"Waiting for driver’s return":fresh?"Waiting for live route":freshness);return;}
        // Counts the ETA down by the time since computedAt. For example, etaSeconds 400 computed
        // 70 s ago leaves 330 s, and ceil(5.5) gives "6 min". A missing distance is NaN and is
        // left out. 742.6 m shows as "743 m", and 1234 m shows as "1.2 km" (Locale.US keeps the
        // decimal point). Zero minutes reads "At your stop".
        long carried=Math.max(0,now-payload.optLong("computedAt")); long seconds=Math.max(0,payload.optLong("etaSeconds")-carried/1000); int min=(int)Math.ceil(seconds/60d); String eta=min+" min"; double distance=payload.optDouble("distanceMeters",Double.NaN); String distanceText=Double.isFinite(distance)?distance<1000?Math.round(distance)+" m":String.format(Locale.US,"%.1f km",distance/1000):""; minutes.setText(eta);minutes.setTextSize(26);topEta.setText((min==0?"At your stop":eta+" away")+(distanceText.isEmpty()?"":" · "+distanceText)); details.setText((distanceText.isEmpty()?"":distanceText+" · ")+freshness); minutes.setContentDescription("Estimated arrival in "+min+" minutes, including earlier driver stops");
    }
}
