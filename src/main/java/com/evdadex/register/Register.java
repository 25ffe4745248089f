/*
 * Switches MainActivity into registration: it records the screen in application state, sets up the
 * action bar, inflates the pager layout and fills the pager with four page fragments that all
 * share one RegisterForm. A circle indicator is bound to the pager and changes the action bar when
 * the user leaves page 0. If the session holds a Facebook user, the form is prefilled from that
 * profile and the pager jumps to the last page; with only a Twitter token it jumps to the second
 * page.
 */
package com.evdadex.register;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.evdadex.HessApplication;
import com.evdadex.HessApplication.Screen;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.model.RegisterForm;

/**
 * Perform registration flow of user registration
 *
 */
public class Register {
	
	/**
	 * Private constructor, so the class is used only through its static method.
	 */
	private Register() {}
	
	public static void doRegister(final MainActivity activity){
		HessApplication mApp = (HessApplication) activity.getApplication();
        // Records the current screen in the application-wide state.
        mApp.screen  =  Screen.REGISTER;    	
        
		//setting up the top bar
		activity.getActionBar().setDisplayHomeAsUpEnabled(false);
    	activity.getActionBar().setDisplayShowHomeEnabled(false);        
    	activity.getActionBar().setDisplayShowTitleEnabled(true);
    	activity.getActionBar().setTitle(R.string.back);
        activity.getActionBar().setDisplayUseLogoEnabled(false);
    	
    	// The layout must be set before the pager and the indicator are looked up by id.
    	activity.setContentView(R.layout.activity_main_register);
        final ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // One form for all pages, so each page's input and the social prefill below land in the
        // same object.
        final RegisterForm form = new RegisterForm();
        
        
        // The adapter may destroy pages and ask for them again; each call builds a new page and
        // hands it the same form. Positions outside 0 to 3 return null, but getCount keeps the
        // pager to four pages.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public final Fragment getItem(int position) {
            	
            	Fragment f;
            	
                switch (position) {
                    case 0:
                        f = new RegisterPage1Fragment();
                        ((RegisterPage1Fragment)f).setRegistrationForm(form);
                        break;
                    case 1:
                        f = new RegisterPage2Fragment();
                        ((RegisterPage2Fragment)f).setRegistrationForm(form);
                        break;
                    case 2:
                        f = new RegisterPage3Fragment();
                        ((RegisterPage3Fragment)f).setRegistrationForm(form);
                        break;
                    case 3:
                        f = new RegisterPage4Fragment();
                        ((RegisterPage4Fragment)f).setRegistrationForm(form);
                        break;
                    default:
                        return null;
                }
                return f;
            }
            
            @Override
            public final int getCount() {
                return 4;
            }
        };
        
        ViewPager pager = (ViewPager)activity.findViewById(R.id.register_pager);
        pager.setAdapter(adapter);
        
        CirclePageIndicator indicator = (CirclePageIndicator)activity.findViewById(R.id.register_indicator);
        indicator.setViewPager(pager);
        
        // The listener is set on the indicator, which is bound to the pager above. Any page other
        // than 0 turns on the up arrow and the "Back" title; going back to page 0 leaves the bar
        // as it is.
        indicator.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener() {
        	
		    public final void onPageSelected(final int position) {
		           if (position != 0) {
		        	   activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		           		activity.getActionBar().setDisplayShowHomeEnabled(false);        
		           		activity.getActionBar().setDisplayShowTitleEnabled(true);
		           		activity.getActionBar().setTitle("Back");
		           		activity.getActionBar().setDisplayUseLogoEnabled(false);
		           } 
		    }
		});
        
        
        //look if we are logging in from one of the social networks:
        // A Facebook session prefills the form and jumps to the last page (index 3).
        if (mApp.getUserSession().getFacebookUser() != null) {
        	
        	
        	
        	mApp.getUserSession().getFacebookUser().getInnerJSONObject().toString();
        	
        	form.setFirst(mApp.getUserSession().getFacebookUser().getFirstName());
			form.setLast(mApp.getUserSession().getFacebookUser().getLastName());
			form.setBirthday(mApp.getUserSession().getFacebookUser().getBirthday());
		
			// Email comes from the profile only when its JSON has an "email" key; otherwise it is
			// an empty string.
			if(mApp.getUserSession().getFacebookUser().getInnerJSONObject().has("email")){				
				form.setEmail( mApp.getUserSession().getFacebookUser().getProperty("email").toString() );
        	}else{
        		form.setEmail("");
        	}
			
			form.setZip( "" );
			form.setGender(mApp.getUserSession().getFacebookUser().getProperty("gender").toString());
			
			// Any gender other than "male" or "female" becomes "none"; for example "custom" is
			// stored as "none".
			if (!form.getGender().equals("male") && !form.getGender().equals("female")) form.setGender("none");
			
			
			
            // Page 3 is the last of the four, so a Facebook sign-up skips the pages the profile
            // already filled.
            pager.setCurrentItem(3, true);
			
			 

        }
        else if (mApp.getUserSession().getTwitterToken() != null){
            // A Twitter token skips only page 0, and the form is not prefilled.
            pager.setCurrentItem(1, true);

        }
	}
}
