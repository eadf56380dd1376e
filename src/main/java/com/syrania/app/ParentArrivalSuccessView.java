/*
 * Builds the confirmation screen shown when a completed trip ends, in one of two variants chosen
 * by the trip's status: arrival at home, or arrival at school. A hero card shows artwork, a check
 * badge, a headline and a place and date line. Below it, a two-step timeline shows departure and
 * arrival times, followed by a button that runs the viewTrips callback. Every value comes from the
 * completed JSON, with fallback text when a field is missing.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class ParentArrivalSuccessView extends LinearLayout {
    private final Context c;
    ParentArrivalSuccessView(Context c, View header, JSONObject completed, long now, Runnable viewTrips){
        // Only the exact status "arrived_at_home" selects the home variant; any other or missing
        // status shows the school wording, artwork and timeline.
        super(c);this.c=c;setOrientation(VERTICAL);setPadding(dp(16),dp(8),dp(16),dp(16));addView(header);boolean home="arrived_at_home".equals(completed.optString("status"));
        LinearLayout hero=surface();hero.setGravity(Gravity.CENTER_HORIZONTAL);hero.setClipToOutline(true);
        ImageView art=new ImageView(c);art.setImageResource(home?R.drawable.syrania_home_arrival:R.drawable.syrania_school_arrival);art.setScaleType(ImageView.ScaleType.FIT_CENTER);art.setAdjustViewBounds(true);art.setContentDescription(home?"Syrania school service safely at home":"Syrania school service safely at school");hero.addView(art,new LinearLayout.LayoutParams(-1,-2));
        // The negative top margin pulls the 58dp badge 22dp up so it overlaps the bottom of the
        // artwork. The 28dp corner radius on a 58dp square keeps it close to a circle.
        FrameLayout badge=new FrameLayout(c);badge.setBackground(SyraniaViews.bg(SyraniaViews.GREEN,dp(28),Color.WHITE,dp(4)));badge.addView(new SyraniaIconView(c,SyraniaIconView.Icon.CHECK,Color.WHITE),new FrameLayout.LayoutParams(dp(29),dp(29),Gravity.CENTER));LinearLayout.LayoutParams badgeLp=new LinearLayout.LayoutParams(dp(58),dp(58));badgeLp.topMargin=-dp(22);hero.addView(badge,badgeLp);
        // Only the first word of the child's name is used; a blank or missing name becomes "Your
        // child". "Today, " is prefixed when the completion date and now fall on the same day in
        // the device's default time zone; without a completion time the date is left out.
        String child=completed.optString("childName","").trim();child=child.isEmpty()?"Your child":child.split("\\s+")[0];centered(hero,child+(home?" arrived safely at home!":" is now at school!"),25,SyraniaViews.NAVY,true);centered(hero,(home?"Dropped off safely at ":"Arrived safely at ")+completed.optString(home?"homeAddress":"schoolName",home?"home":"school"),14,SyraniaViews.MUTED,false);long completedAt=completed.optLong("completedAt",0);SimpleDateFormat dayFormat=new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());String day=dayFormat.format(new Date(completedAt)).equals(dayFormat.format(new Date(now)))?"Today, ":"";centered(hero,(completedAt>0?day+new SimpleDateFormat("MMM d, yyyy",Locale.getDefault()).format(new Date(completedAt))+" • ":"")+time(completedAt),12,SyraniaViews.MUTED,false);hero.addView(SyraniaViews.gap(c,12));addBlock(hero,12);
        // The first step uses departedSchoolAt for home trips and pickedUpAt for school trips,
        // while the second always uses completedAt. The connector line's 23dp left margin plus
        // half of its 2dp width puts its center at 24dp, the middle of the 48dp icon circles.
        LinearLayout timeline=surface();timeline.setPadding(dp(16),dp(12),dp(16),dp(12));timeline.addView(step(home?SyraniaIconView.Icon.SCHOOL:SyraniaIconView.Icon.HOME,home?"Left school":"Picked up",completed.optLong(home?"departedSchoolAt":"pickedUpAt",0),SyraniaViews.BLUE));View line=new View(c);line.setBackgroundColor(SyraniaViews.GREEN);LinearLayout.LayoutParams lineLp=new LinearLayout.LayoutParams(dp(2),dp(14));lineLp.leftMargin=dp(23);timeline.addView(line,lineLp);timeline.addView(step(home?SyraniaIconView.Icon.HOME:SyraniaIconView.Icon.SCHOOL,home?"Arrived at home":"Arrived at school",completedAt,SyraniaViews.GREEN));addBlock(timeline,12);
        Button trips=SyraniaViews.button(c,"View today’s trips  ›",Color.rgb(235,244,255),SyraniaViews.BLUE);trips.setTextSize(14);trips.setOnClickListener(v->viewTrips.run());LinearLayout.LayoutParams tripsLp=new LinearLayout.LayoutParams(-1,dp(50));tripsLp.topMargin=dp(12);addView(trips,tripsLp);
    }
    private int dp(float dp){return SyraniaViews.dp(c,dp);}
    /**
     * Each card is a white rounded panel with a light border and slight elevation; the hero and
     * timeline share this style.
     */
    private LinearLayout surface(){LinearLayout l=new LinearLayout(c);l.setOrientation(VERTICAL);l.setBackground(SyraniaViews.bg(Color.WHITE,dp(20),Color.rgb(228,237,246),dp(1)));l.setElevation(dp(2));return l;}
    private void addBlock(View v,int top){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(top);addView(v,lp);}
    private void centered(LinearLayout h,String value,int size,int color,boolean bold){TextView t=SyraniaViews.text(c,value,size,color,bold);t.setGravity(Gravity.CENTER);t.setPadding(dp(14),dp(5),dp(14),0);h.addView(t,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Timestamps of 0 or less, which is what missing fields read as, become "Time unavailable"
     * rather than a 1970 time.
     */
    private String time(long millis){return millis>0?DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault()).format(new Date(millis)):"Time unavailable";}
    /**
     * Passing GREEN switches both the icon's tinted circle and the label colour to the green
     * scheme; any other colour gets a light blue circle and a navy label.
     */
    private View step(SyraniaIconView.Icon icon,String label,long at,int color){LinearLayout l=SyraniaViews.row(c);l.setGravity(Gravity.CENTER_VERTICAL);FrameLayout icn=new FrameLayout(c);icn.setBackground(SyraniaViews.bg(color==SyraniaViews.GREEN?Color.rgb(226,248,236):Color.rgb(234,243,255),dp(24),0,0));icn.addView(new SyraniaIconView(c,icon,color),new FrameLayout.LayoutParams(dp(26),dp(26),Gravity.CENTER));l.addView(icn,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout texts=new LinearLayout(c);texts.setOrientation(VERTICAL);texts.setPadding(dp(12),0,0,0);texts.addView(SyraniaViews.text(c,label,15,color==SyraniaViews.GREEN?SyraniaViews.GREEN:SyraniaViews.NAVY,true));texts.addView(SyraniaViews.text(c,time(at),13,SyraniaViews.MUTED,false));l.addView(texts,new LinearLayout.LayoutParams(0,-2,1));return l;}
}
