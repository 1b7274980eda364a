package androidx.navigation.v;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;

public final class a {
   // Walks nested graphs down to the destination they start with.
   static NavDestination a(NavGraph graph) {
      NavDestination destination = graph;
      // A nested graph that yields null ends the loop, so the result can be null.
      while(destination instanceof NavGraph) {
         NavGraph nested = (NavGraph)destination;
         destination = nested.findNode(nested.getStartDestination());
      }

      return destination;
   }

   public static boolean a(MenuItem item, NavController controller) {
      NavOptions.Builder builder = new NavOptions.Builder();
      builder.setLaunchSingleTop(true);
      builder.setEnterAnim(androidx.navigation.ui.R.anim.nav_default_enter_anim);
      builder.setExitAnim(androidx.navigation.ui.R.anim.nav_default_exit_anim);
      builder.setPopEnterAnim(androidx.navigation.ui.R.anim.nav_default_pop_enter_anim);
      builder.setPopExitAnim(androidx.navigation.ui.R.anim.nav_default_pop_exit_anim);
      // Only items whose order has none of the 196608 bits set pass the start destination's id to
      // the builder.
      if ((item.getOrder() & 196608) == 0) {
         builder.setPopUpTo(a(controller.getGraph()).getId(), false);
      }

      NavOptions options = builder.build();

      boolean result;
      try {
         controller.navigate(item.getItemId(), (Bundle)null, options);
         result = true;
      } catch (IllegalArgumentException e) {
         result = false;
      }

      return result;
   }
}
