/*
 * Turns a selected menu item into navigation on a NavController. The navigation always launches
 * single-top and uses the library's default enter, exit and pop animations. findStartDestination
 * supplies the destination that primary-category items pop back to.
 */
package androidx.navigation.v;

import android.view.Menu;
import android.view.MenuItem;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;
import androidx.navigation.ui.R;

public final class NavigationUI {
   // Walks nested graphs down to the destination they start with.
   static NavDestination findStartDestination(NavGraph graph) {
      NavDestination destination = graph;
      // Each pass replaces a graph with its own start node, so graph A starting at graph B
      // starting at fragment C returns C. A node that is not a graph, or a null node, ends the
      // loop.
      while(destination instanceof NavGraph) {
         NavGraph nested = (NavGraph)destination;
         destination = nested.findNode(nested.getStartDestination());
      }

      return destination;
   }

   public static boolean onNavDestinationSelected(MenuItem item, NavController controller) {
      NavOptions.Builder builder = new NavOptions.Builder();
      builder.setLaunchSingleTop(true);
      builder.setEnterAnim(R.anim.nav_default_enter_anim);
      builder.setExitAnim(R.anim.nav_default_exit_anim);
      builder.setPopEnterAnim(R.anim.nav_default_pop_enter_anim);
      builder.setPopExitAnim(R.anim.nav_default_pop_exit_anim);
      // Only items outside the secondary category pass the start destination's id to the
      // builder.
      if ((item.getOrder() & Menu.CATEGORY_SECONDARY) == 0) {
         // With inclusive set to false, the start destination stays on the back stack and
         // everything above it is popped.
         builder.setPopUpTo(findStartDestination(controller.getGraph()).getId(), false);
      }

      NavOptions options = builder.build();

      try {
         controller.navigate(item.getItemId(), null, options);
         return true;
      } catch (IllegalArgumentException e) {
         return false;
      }
   }
}
