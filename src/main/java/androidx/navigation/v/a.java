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
         destination = nested.k(nested.l());
      }

      return destination;
   }

   public static boolean a(MenuItem item, NavController controller) {
      NavOptions.Builder builder = new NavOptions.Builder();
      builder.a(true);
      builder.a(b.nav_default_enter_anim);
      builder.b(b.nav_default_exit_anim);
      builder.c(b.nav_default_pop_enter_anim);
      builder.d(b.nav_default_pop_exit_anim);
      // Only items whose order has none of the 196608 bits set pass the start destination's id to
      // the builder.
      if ((item.getOrder() & 196608) == 0) {
         builder.a(a(controller.b()).e(), false);
      }

      NavOptions options = builder.a();

      boolean result;
      try {
         controller.a(item.getItemId(), (Bundle)null, options);
         result = true;
      } catch (IllegalArgumentException e) {
         result = false;
      }

      return result;
   }
}
