#!/usr/bin/env python3
# @Name: Uptime
# @Author: Security
# @Type: python
# @Description: Prints how long this machine has been running
with open('/proc/uptime') as f:
    seconds = float(f.read().split()[0])
print('up %d minutes' % (seconds // 60))
