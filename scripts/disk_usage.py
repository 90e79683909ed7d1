#!/usr/bin/env python3
# @Name: Disk usage
# @Author: Security
# @Type: python
# @Description: Prints the used and total space of the root file system
import shutil
usage = shutil.disk_usage('/')
print('used %d of %d MB' % (usage.used // 2**20, usage.total // 2**20))
