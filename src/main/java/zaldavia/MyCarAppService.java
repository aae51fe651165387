package zaldavia;

import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * The car app service the car host binds to: it starts a MySession.
 */
public class MyCarAppService extends CarAppService {
	@Override
	public HostValidator createHostValidator() {
		// Any host for a debuggable build; otherwise only the hosts of the car app library's allowlist.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
		}
		return new HostValidator.Builder(getApplicationContext()).addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build();
	}

	@Override
	public Session onCreateSession() {
		return new MySession();
	}
}
