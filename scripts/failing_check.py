#!/usr/bin/env python3
# @Name: Failing check
# @Author: Security
# @Type: python
# @Description: Always fails, to show how a failed script is logged
import sys
print('check failed: nothing to check', file=sys.stderr)
sys.exit(2)
